/*
 * Fetches the patient card that a resumed document draft targets, using the paired server and a
 * token from vkToken.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

internal suspend fun resumeDocumentDraftTarget(
    paired: Paired,
    activity: MainActivity,
    data: JSONObject,
    pid: String,
): PatientCard =
    ApiClient(paired.baseUrl, activity.transport)
        .let { api ->
            val token = activity.vkToken(paired, false)
            val operation = data.getString("operation")
            // A blank operation means the card is fetched by pid; otherwise the patient is
            // resolved through the operation. getString throws if the key is absent.
            if (operation.isBlank()) api.patientCard(token, pid)
            else api.operationPatient(token, operation)
        }
