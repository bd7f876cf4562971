/*
 * Loads a patient card, preferring the operation-based lookup when an operation is set.
 */
package ru.nornetia.vk.scanner

/** Загружает карту пациента: сначала по операции, если она указана, иначе по пациенту. */
internal suspend fun ResumeFile.startSessionPatientCard(activity: StaffActivity, token: String): PatientCard {
    if (operation != null) return activity.api.operationPatient(token, operation)
    return activity.api.patientCard(token, patient)
}
