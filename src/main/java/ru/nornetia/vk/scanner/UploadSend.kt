/*
 * Sends a page using a client built from the paired base URL.
 */
package ru.nornetia.vk.scanner

/** Отправка страницы: к вложению сеанса или напрямую пациенту. */
internal suspend fun MainActivity.uploadSend(
    paired: Paired, session: Screen.InSession, page: OutgoingPage, token: String,
): UploadResult {
    val client = ApiClient(paired.baseUrl, transport)
    // With no patient id, the page goes to the session attachment instead.
    return if (session.patientId == null) page.send(client, token, session.attachId)
    else page.sendDirect(client, token, session.patientId)
}
