/*
 * Fetches a card by operation or patient id, then fetches its notes by the card's own id, using
 * one client and token.
 */
package ru.nornetia.vk.scanner

// Loads a patient (operation or regular card) together with its notes
suspend fun MainActivity.cardWithNotes(
    p: Paired,
    op: Boolean,
    id: String,
): Pair<PatientCard, List<WorkspaceNote>> {
    val client = ApiClient(p.baseUrl, transport)
    val token = vkToken(p, false)
    val card = if (op) client.operationPatient(token, id) else client.patientCard(token, id)
    return card to client.patientNotes(token, card.id)
}
