/*
 * Chooses the operation or regular patient-card request by flag.
 */
package ru.nornetia.vk.scanner

suspend fun StaffActivity.fetchBoardCard(operation: Boolean, token: String, id: String): PatientCard =
    if (operation) api.operationPatient(token, id) else api.patientCard(token, id)
