/*
 * Fetches the notes for the current patient card by its id through the activity's API.
 */
package ru.nornetia.vk.scanner

internal class PatientNotesLoader(
    private val activity: StaffActivity,
    private val token: String,
    private val current: PatientCard,
) {
    suspend fun load(): List<WorkspaceNote> =
        activity.api.patientNotes(token, current.id)
}
