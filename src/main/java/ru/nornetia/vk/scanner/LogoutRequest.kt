/*
 * Logs out by clearing the local session first, then sending logout with the token captured at
 * construction.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

/** Выход: очистка локальной сессии и запрос logout на backend. */
internal class LogoutRequest(
    private val activity: StaffActivity,
    private val token: String?,
) {
    suspend fun run() {
        activity.clearSession()
        activity.call("logout", JSONObject(), token)
    }
}
