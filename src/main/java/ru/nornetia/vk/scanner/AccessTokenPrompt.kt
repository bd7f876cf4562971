/*
 * Wraps the activity's fingerprint check as a suspend callback that returns its Boolean result.
 */
package ru.nornetia.vk.scanner

/** Биометрическое подтверждение при запросе access-токена (идёт в core как колбэк). */
internal class AccessTokenPrompt(private val activity: MainActivity) {
    suspend operator fun invoke(): Boolean = activity.askFingerprint()
}
