/*
 * Crypt outcome: bytes on success, a failure reason, key reset, or fingerprint needed.
 */
package ru.nornetia.vk.scanner

sealed class CryptResult {
    class Done(val bytes: ByteArray) : CryptResult()
    class Failed(val reason: String) : CryptResult()
    object KeyReset : CryptResult()
    object NeedsFingerprint : CryptResult()
}
