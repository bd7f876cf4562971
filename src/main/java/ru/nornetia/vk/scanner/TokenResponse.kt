/*
 * Access token together with its expiresIn value.
 */
package ru.nornetia.vk.scanner

class TokenResponse(val accessToken: String, val expiresIn: Int)
