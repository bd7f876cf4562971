/*
 * Downloads the named consultation sheet for an already loaded patient card as raw bytes.
 */
package ru.nornetia.vk.scanner

internal class RestorePatientSheet(private val api: ApiClient, private val token: String, private val card: PatientCard, private val sheet: String) {
    suspend operator fun invoke(): ByteArray = api.patientConsultSheet(token, card.id, sheet)
}
