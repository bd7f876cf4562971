/*
 * HTTP abstraction where post is required, while put and get throw UnsupportedOperationException
 * unless an implementation overrides them.
 */
package ru.nornetia.vk.scanner

/** HTTP-транспорт. */
interface Transport {
    fun post(url: String, headers: Map<String, String>, contentType: String, body: ByteArray): TransportResponse

    fun put(url: String, headers: Map<String, String>, contentType: String, body: ByteArray): TransportResponse =
        throw UnsupportedOperationException("этот транспорт не умеет PUT")

    fun get(url: String, headers: Map<String, String>): TransportResponse =
        throw UnsupportedOperationException("этот транспорт не умеет GET")
}
