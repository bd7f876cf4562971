/*
 * Deletes a note at its known version, then refetches the patient's notes, using one token from
 * activity.vkToken for both calls.
 */
package ru.nornetia.vk.scanner

/** Запрос к core: удалить заметку, получить обновлённый список. */
internal class DeleteNoteFetch(
    private val paired: Paired,
    private val activity: MainActivity,
    private val card: PatientCard,
    private val note: WorkspaceNote,
) {

    suspend operator fun invoke(): List<WorkspaceNote> {
        val client = ApiClient(paired.baseUrl, activity.transport)
        val token = activity.vkToken(paired, false)
        client.deleteNote(token, card.id, note.id, note.version)
        // If the delete throws, no list is fetched.
        return client.patientNotes(token, card.id)
    }
}
