/*
 * Resolves the patient card for a resumed note draft by reading the target from the draft JSON
 * itself.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

internal suspend fun resumeNoteDraftTarget(
    paired: Paired,
    activity: MainActivity,
    data: JSONObject,
): PatientCard {
    val api = ApiClient(paired.baseUrl, activity.transport)
    val token = activity.vkToken(paired, false)
    val operation = data.getString("operation")
    // If the operation is blank, the draft's own patient field is used as the card id.
    return if (operation.isBlank()) api.patientCard(token, data.getString("patient"))
    else api.operationPatient(token, operation)
}
