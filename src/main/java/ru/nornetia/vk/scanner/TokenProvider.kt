/*
 * Returns the stored token from run, throwing if it is null.
 */
package ru.nornetia.vk.scanner

internal class TokenProvider(private val token: String?) { suspend fun run(): String = token!! }
