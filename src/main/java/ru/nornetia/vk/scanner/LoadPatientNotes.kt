/*
 * Fetches the notes of one patient card through the API, using the given token.
 */
package ru.nornetia.vk.scanner

internal class LoadPatientNotes(
  private val api: ApiClient,
  private val token: String,
  private val card: PatientCard,
) {
  suspend operator fun invoke(): List<WorkspaceNote> = api.patientNotes(token, card.id)
}
