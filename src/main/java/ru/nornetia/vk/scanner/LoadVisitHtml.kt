/*
 * Fetches a visit's consult sheet and decodes the returned bytes as UTF-8 text.
 */
package ru.nornetia.vk.scanner

suspend fun StaffActivity.loadVisitHtml(
    token: String,
    patientId: String,
    visitId: String,
    record: Boolean,
): String =
    api.patientConsultSheet(token, patientId, visitId, record).toString(Charsets.UTF_8)
