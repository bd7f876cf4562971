package ru.nornetia.vk.scanner

/**
 * Closes the session's attachment on the server through a new ApiClient, using the given token.
 */
internal suspend fun MainActivity.closeSession(
    paired: Paired,
    token: String,
    session: Screen.InSession,
) {
    ApiClient(paired.baseUrl, transport)
        .close(token, session.attachId)
}
