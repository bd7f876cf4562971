/*
 * Outcomes of one signing attempt: Signed carries the signature bytes, the other cases say why
 * none was made.
 */
package ru.nornetia.vk.scanner

/** Итог операции подписи. */
sealed class SignResult {
    class Signed(val signature: ByteArray) : SignResult()
    object KeyReset : SignResult()          // ключ сброшен
    object NeedsFingerprint : SignResult()  // нужно поднести палец
    object NoKey : SignResult()             // ключа ещё нет
    class Failed(val reason: String) : SignResult()
}
