/*
 * An error whose message is its string code; status defaults to 0.
 */
package ru.nornetia.vk.scanner

class ApiException(val code: String, val status: Int = 0) : Exception(code)
