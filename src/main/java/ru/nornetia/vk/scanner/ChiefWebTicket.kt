/*
 * Runs the owner web login against the paired server with the device keys, gated by a fingerprint
 * prompt.
 */
package ru.nornetia.vk.scanner

/** Get a ticket for the owner's web cabinet, confirmed by a fingerprint prompt. */
internal suspend fun MainActivity.chiefWebTicket(link: Paired): String {
    val client = ApiClient(link.baseUrl, transport)
    return ownerWebLogin(client, link.deviceId, keys) { askFingerprint(title = "Вход во врачебный кабинет") }
}
