/*
 * Turns BiometricPrompt results into the result of a suspended coroutine: success resumes it with
 * true and an error resumes it with false.
 */
package ru.nornetia.vk.scanner

import androidx.biometric.BiometricPrompt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * `cont.isActive` защищает от повторного возобновления уже завершённого или отменённого ожидания.
 */
internal class BiometricPromptCallback(
    private val cont: CancellableContinuation<Boolean>,
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        if (cont.isActive) cont.resume(true)
    }

    /**
     * Every error code maps to false; failed single attempts are not overridden, so the wait
     * continues after them.
     */
    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        if (cont.isActive) cont.resume(false)
    }
}
