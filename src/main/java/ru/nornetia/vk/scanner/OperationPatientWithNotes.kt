/*
 * Loads an operation's patient card and then that patient's notes, reusing one client and one VK
 * token for both requests.
 */
package ru.nornetia.vk.scanner

// Заметки берутся по id карты, полученной для операции.
suspend fun MainActivity.operationPatientWithNotes(p: Paired, opId: String): Pair<PatientCard, List<WorkspaceNote>> {
    val client = ApiClient(p.baseUrl, transport)
    val token = vkToken(p, false)
    val card = client.operationPatient(token, opId)
    return card to client.patientNotes(token, card.id)
}
