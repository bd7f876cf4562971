/*
 * Loads a patient card and its notes by patient id, sharing one client and token.
 */
package ru.nornetia.vk.scanner

suspend fun MainActivity.patientWithNotes(p: Paired, patientId: String): Pair<PatientCard, List<WorkspaceNote>> {
    val c = ApiClient(p.baseUrl, transport)
    val t = vkToken(p, false)
    return c.patientCard(t, patientId) to c.patientNotes(t, patientId)
}
