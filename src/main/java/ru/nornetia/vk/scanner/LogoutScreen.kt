/*
 * Clears the local session first, then sends a logout call using the token captured beforehand.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

suspend fun StaffActivity.logoutScreen() {
    val token = account?.optString("token")
    clearSession()
    if (token != null) call("logout", JSONObject(), token)
}
