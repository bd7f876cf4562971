/*
 * Bridges biometric prompt results to the activity. Success hands the crypto object's signature to
 * onSuccess. An error cancels and shows a password-login message.
 */
package ru.nornetia.vk.scanner

import androidx.biometric.BiometricPrompt
import java.security.Signature

class PromptAuthenticationCallback(
    private val onSuccess: (Signature) -> Unit,
    private val onCancelled: () -> Unit,
    private val activity: StaffActivity,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Without a crypto object or signature, no callback runs.
        result.cryptoObject?.signature?.let(onSuccess)
    }

    override fun onAuthenticationError(code: Int, text: CharSequence) {
        onCancelled()
        activity.message = "Подтверждение не выполнено. Доступен вход по паролю."
    }
}
