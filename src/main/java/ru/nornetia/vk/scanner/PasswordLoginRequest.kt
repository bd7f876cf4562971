/*
 * Logs in with role, normalized login and password, then starts a session from the response; a
 * failing call skips startSession.
 */
package ru.nornetia.vk.scanner

/** Логин по паролю и запуск сессии по ответу. */
internal class PasswordLoginRequest(
    private val activity: StaffActivity,
    private val supplied: String,
) {
    suspend fun run() {
        val resp = activity.call("password", activity.json("role" to activity.role, "login" to activity.normalized(), "password" to supplied))
        activity.startSession(resp)
    }
}
