/*
 * Loads the patient card for a resume target, through its operation when one is set and by patient
 * id otherwise, then loads that patient's notes.
 */
package ru.nornetia.vk.scanner

internal class RestorePatientLoader(
    private val target: ResumeFile,
    private val api: ApiClient,
    private val token: String,
) {
    suspend operator fun invoke(): Pair<PatientCard, List<WorkspaceNote>> {
        val card = target.operation?.let { api.operationPatient(token, it) } ?: api.patientCard(token, target.patient)
        // A card whose id differs from the target's patient is rejected as forbidden_role before
        // any notes are fetched.
        if (card.id != target.patient) throw ApiException("forbidden_role")
        return card to api.patientNotes(token, card.id)
    }
}
