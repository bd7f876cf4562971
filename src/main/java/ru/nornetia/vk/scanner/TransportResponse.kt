/*
 * HTTP status code with the raw response body bytes.
 */
package ru.nornetia.vk.scanner

class TransportResponse(val status: Int, val body: ByteArray)
