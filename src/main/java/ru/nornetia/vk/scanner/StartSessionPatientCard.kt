/*
 * Loads a patient card, preferring the operation-based lookup when an operation is set.
 */
package ru.nornetia.vk.scanner

/** Загружает карту пациента: сначала по операции, если она указана, иначе по пациенту. */
internal suspend fun ResumeFile.startSessionPatientCard(activity: StaffActivity, token: String): PatientCard {
    val navigation = operation
    if (navigation != null) {
        // A null result here falls through to the patient lookup.
        activity.api.operationPatient(token, navigation)?.let { return it }
    }
    return activity.api.patientCard(token, patient)
}
