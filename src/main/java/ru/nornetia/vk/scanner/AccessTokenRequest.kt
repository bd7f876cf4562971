/*
 * Builds a new ApiClient and AuthSession on every call and returns the session's token, with the
 * fingerprint prompt as the confirmation callback.
 */
package ru.nornetia.vk.scanner

/** Запрос к core: получить access-токен. */
internal class AccessTokenRequest(
    private val paired: Paired,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): String =
        AuthSession(
            ApiClient(paired.baseUrl, activity.transport),
            paired.deviceId,
            activity.keys,
            activity.pass,
        ).token(AccessTokenPrompt(activity)::invoke)
}
