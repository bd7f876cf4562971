/*
 * Fetches the patient card for an operation by opId; a null token makes run throw.
 */
package ru.nornetia.vk.scanner

/** Загружает карту пациента для операции [op] через API. */
internal class PatientCardRequest(
    private val activity: StaffActivity,
    private val token: String?,
    private val op: CalOp,
) {
    suspend fun run(): PatientCard = activity.api.operationPatient(token!!, op.opId)
}
