/*
 * Downloads one visit's consult sheet as raw bytes, authorised by a VK token.
 */
package ru.nornetia.vk.scanner

suspend fun MainActivity.consultSheetBytes(p: Paired, card: PatientCard, visit: PatientVisit): ByteArray =
    ApiClient(p.baseUrl, transport).patientConsultSheet(vkToken(p, false), card.id, visit.id)
