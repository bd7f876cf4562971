/*
 * Result of QrPayload.parse: callers branch on Attach or Pair, and each carries the validated host
 * and token.
 */
package ru.nornetia.vk.scanner

// Разобранный QR-код: прикрепление (ATTACH) или сопряжение устройства (PAIR).
sealed class QrScan {
    data class Attach(val host: String, val ticket: String) : QrScan()
    data class Pair(val host: String, val code: String) : QrScan()
}
