/*
 * Sends blocking PUT, POST and GET requests over HttpURLConnection and returns the status code
 * with the response body. Every request first goes through connection(), which can add a path
 * prefix. The three methods then share the same steps: no redirects or caching, fixed timeouts,
 * caller headers, and the body read through boundedBytes. Each connection is disconnected in a
 * finally block, so it is released even when writing or reading throws.
 */
package ru.nornetia.vk.scanner

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The defaults are a 10 s connect timeout and a 60 s read timeout. chiefRoutes is off unless the
 * caller turns it on.
 */
class UrlTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 60_000,
    private val chiefRoutes: Boolean = false,
    private val retry: Boolean = false,
) : Transport {
    /**
     * With retry, a request whose connection could not be made at all (nothing was sent) is tried
     * once more.
     */
    private inline fun attempt(request: () -> TransportResponse): TransportResponse = try {
        request()
    } catch (e: ConnectException) {
        if (!retry) throw e
        request()
    }

    private fun connection(url: String): HttpURLConnection {
        val source = URL(url)
        val routed = if (chiefRoutes) URL(
            source.protocol,
            source.host,
            source.port,
            "/mir-vracha${source.file}"
        ) else source
        return routed.openConnection() as HttpURLConnection
    }

    override fun put(
        url: String,
        headers: Map<String, String>,
        contentType: String,
        body: ByteArray
    ): TransportResponse = attempt {
        val connection = connection(url)
        return try {
            connection.requestMethod = "PUT"
            connection.doOutput = true
            // Redirects are not followed, so a 3xx status reaches the caller as is.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // Content-Type is set before the caller's headers, so a Content-Type entry in headers
            // replaces it.
            connection.setRequestProperty("Content-Type", contentType)
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }
            // Reading the code is what sends the request and waits for the reply. It can throw on
            // timeout, and the finally block still runs.
            val code = connection.responseCode
            // For codes of 400 and up, inputStream would throw, so the error body is read instead.
            // That stream may be null.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            TransportResponse(code, stream.boundedBytes())
        } finally {
            connection.disconnect()
        }
    }

    // Reads the whole stream, refusing responses larger than 16 MiB.
    private fun InputStream?.boundedBytes(): ByteArray {
        // A missing stream, such as a null errorStream, gives an empty body instead of an error.
        this ?: return ByteArray(0)
        return use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // The check runs before each write. A body of exactly 16,777,216 bytes is
                // accepted, but one more byte throws. The use block then closes the stream.
                if (buffer.size() + read > 16_777_216) throw IOException("response too large")
                buffer.write(chunk, 0, read)
            }
            buffer.toByteArray()
        }
    }

    override fun post(
        url: String,
        headers: Map<String, String>,
        contentType: String,
        body: ByteArray
    ): TransportResponse = attempt {
        val connection = connection(url)
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Content-Type", contentType)
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // Same status-based choice of stream as in put.
            TransportResponse(code, (if (code >= 400) connection.errorStream else connection.inputStream).boundedBytes())
        } finally {
            connection.disconnect()
        }
    }

    override fun get(url: String, headers: Map<String, String>): TransportResponse = attempt {
        val connection = connection(url)
        return try {
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val code = connection.responseCode
            // GET sends no body, so doOutput and Content-Type are left unset.
            TransportResponse(code, (if (code >= 400) connection.errorStream else connection.inputStream).boundedBytes())
        } finally {
            connection.disconnect()
        }
    }
}
