/*
 * Clears the local session first, then tells the server about the logout.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

suspend fun logout(activity: StaffActivity, token: String) {
    activity.clearSession()
    activity.call("logout", JSONObject(), token)
}
