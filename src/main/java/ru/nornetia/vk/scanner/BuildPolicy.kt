/*
 * Debug builds permit a local test server; release builds secure the screen.
 */
package ru.nornetia.vk.scanner

/** Политика зависит только от типа сборки. */
object BuildPolicy {
    fun allowLocalTestServer(debug: Boolean): Boolean = debug

    fun secureScreenByDefault(debug: Boolean): Boolean = !debug
}
