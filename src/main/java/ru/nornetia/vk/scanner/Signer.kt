/*
 * trySign reports each outcome as a SignResult value.
 */
package ru.nornetia.vk.scanner

/** Устройственная подпись. */
interface Signer {
    fun trySign(data: ByteArray): SignResult
}
