/*
 * Revokes a device on the server, then removes it from the shown phone list.
 */
package ru.nornetia.vk.scanner

suspend fun revokeDevice(
    activity: StaffActivity,
    id: String,
    token: String,
    phoneRows: List<Pair<String, String>>,
) {
    activity.call("devices/revoke", activity.json("device_id" to id), token)

    activity.setPhones(phones = phoneRows.filterNot { it.first == id })

    // A null or empty saved phone skips this, and only its first element is compared.
    if (activity.savedPhone()?.firstOrNull() == id) {
        activity.forgetLocalPhone()
    }

}
