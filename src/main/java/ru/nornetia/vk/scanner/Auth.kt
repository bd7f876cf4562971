/*
 * Runs the owner web login. It fetches a challenge, asks for confirmation, signs a fixed prefix
 * joined to the challenge with the device key, and exchanges the signature for a web session
 * string.
 */
package ru.nornetia.vk.scanner

/**
 * Вход врача в веб-дашборд:
 *  1) challenge (intent=web) → 2) подтверждение через [confirm]
 *  3) подписать фиксированный префикс + challenge → 4) web-session.
 */
internal suspend fun ownerWebLogin(
    api: ApiClient,
    deviceId: String,
    signer: Signer,
    confirm: suspend () -> Boolean,
): String {
    val challenge = api.challenge(deviceId, true)
    if (!confirm()) throw ApiException("fingerprint_cancelled")
    // Фиксированная строка подписи веб-входа.
    val prefix = "MirVracha owner web v1\u0000".toByteArray(Charsets.UTF_8)
    return when (val sign = signer.trySign(prefix + challenge)) {
        is SignResult.Signed -> api.webSession(deviceId, challenge, sign.signature)
        SignResult.NoKey -> throw ApiException("key_missing")
        SignResult.KeyReset -> throw ApiException("key_reset")
        SignResult.NeedsFingerprint -> throw ApiException("fingerprint_not_linked")
        is SignResult.Failed -> throw ApiException("sign_failed")
    }
}
