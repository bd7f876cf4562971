/*
 * Reloads the profile, then shows a confirmation only if the reload did not throw.
 */
package ru.nornetia.vk.scanner

suspend fun reloadRights(
    activity: StaffActivity,
    token: String?,
) {
    activity.reloadProfile(token!!)
    activity.message = "Права обновлены"
}
