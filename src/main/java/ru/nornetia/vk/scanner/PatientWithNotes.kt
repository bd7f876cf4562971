/*
 * Loads a patient card and its notes by patient id, sharing one client and token.
 */
package ru.nornetia.vk.scanner

suspend fun MainActivity.patientWithNotes(p: Paired, patientId: String): Pair<PatientCard, List<WorkspaceNote>> {
    val client = ApiClient(p.baseUrl, transport)
    val token = vkToken(p, false)
    return client.patientCard(token, patientId) to client.patientNotes(token, patientId)
}
