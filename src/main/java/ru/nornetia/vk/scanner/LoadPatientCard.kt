package ru.nornetia.vk.scanner

/**
 * Fetches a patient card with a fresh access token: the session's own patient when nothing is
 * selected, otherwise the patient of the selected operation.
 */
internal suspend fun MainActivity.loadPatientCard(
    paired: Paired,
    selected: String?,
    session: Screen.InSession,
): PatientCard {
    val client = ApiClient(paired.baseUrl, transport)
    val token = accessToken(paired)
    return if (selected == null) {
        client.patientCard(token, checkNotNull(session.patientId))
    } else {
        client.operationPatient(token, selected)
    }
}
