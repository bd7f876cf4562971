/*
 * Requests the device list and shows each device to the activity as an (id, added) pair.
 */
package ru.nornetia.vk.scanner

suspend fun loadPhones(activity: StaffActivity, token: String) {
    val response = activity.call("devices", token = token)
    val devices = response.getJSONArray("devices")
    // Keeps the server's order, and an empty array gives an empty list.
    val phones = (0 until devices.length()).map { index ->
        val device = devices.getJSONObject(index)
        device.getString("id") to device.getString("added")
    }
    activity.setPhones(phones)
}
