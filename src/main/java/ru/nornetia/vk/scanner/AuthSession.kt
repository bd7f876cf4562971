/*
 * Returns a device access token, reusing the one in PassHolder while it is valid. Otherwise it
 * signs a fresh server challenge with the device key, exchanges it for a token and caches that
 * token. The user is asked to authenticate at most once per call, and an expired challenge gets
 * one fresh retry.
 */
package ru.nornetia.vk.scanner

/**
 * Достаёт device-токен: сначала кэш, иначе цепочка challenge → (Signer + [askFingerprint]) → token.
 * [askFingerprint] запрашивает подтверждение пользователя. Если Signer просит отпечаток повторно
 * ([SignResult.NeedsFingerprint] после разрешения) — не зацикливаемся.
 */
internal class AuthSession(
    private val api: ApiClient,
    private val deviceId: String,
    private val signer: Signer,
    private val pass: PassHolder,
) {
    suspend fun token(askFingerprint: suspend () -> Boolean): String {
        pass.valid()?.let { return it }
        var tries = 0
        var fingerprintAsked = false
        var lastExpired: ApiException? = null
        // At most two rounds run. tries grows only on challenge_expired; every other outcome
        // returns or throws.
        while (tries < 2) {
            val challenge = api.challenge(deviceId)
            var sign = signer.trySign(challenge)
            if (sign is SignResult.NeedsFingerprint) {
                if (fingerprintAsked) throw ApiException("fingerprint_not_linked")
                // The flag carries into the second round, so a repeated NeedsFingerprint there
                // throws instead of prompting again.
                fingerprintAsked = true
                if (!askFingerprint()) throw ApiException("fingerprint_cancelled")
                sign = signer.trySign(challenge)
            }
            when (sign) {
                is SignResult.Signed -> try {
                    val resp = api.token(deviceId, challenge, sign.signature)
                    pass.set(resp.accessToken, resp.expiresIn)
                    return resp.accessToken
                } catch (e: ApiException) {
                    // Challenge протух между challenge и token — берём свежий. Остальные
                    // ошибки пробрасываем без повтора.
                    if (e.code != "challenge_expired") throw e
                    lastExpired = e
                    tries++
                }
                SignResult.NeedsFingerprint -> throw ApiException("fingerprint_not_linked")
                SignResult.KeyReset -> throw ApiException("key_reset")
                SignResult.NoKey -> throw ApiException("key_missing")
                is SignResult.Failed -> throw ApiException("sign_failed")
            }
        }
        // This line is reached only after two challenge_expired errors, and the last one is
        // rethrown.
        throw lastExpired ?: ApiException("challenge_expired")
    }
}
