/*
 * Loads an operation's patient card and then that patient's notes, reusing one client and one VK
 * token for both requests.
 */
package ru.nornetia.vk.scanner

// Заметки берутся по id карты, полученной для операции.
suspend fun MainActivity.operationPatientWithNotes(p: Paired, opId: String): Pair<PatientCard, List<WorkspaceNote>> {
    val c = ApiClient(p.baseUrl, transport)
    val t = vkToken(p, false)
    val card = c.operationPatient(t, opId)
    return card to c.patientNotes(t, card.id)
}
