/*
 * Builds the JSON text for a file draft from the pairing, the session's patient and check data,
 * and the pending file's details and content.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

/**
 * A null patientId is stored as an empty string and the page type by its enum name; encodePages
 * runs once, when the JSON is built.
 */
internal fun saveFileDraftEncoded(
    paired: Paired,
    session: Screen.InSession,
    operationId: String,
    kind: String,
    mime: String,
    pageType: DocType,
    pageNumber: Int,
    fileId: String,
    awaiting: Boolean,
    encodePages: () -> String,
): String = JSONObject()
    .put("device", paired.deviceId)
    .put("patient", session.patientId.orEmpty())
    .put("name", session.patientName)
    .put("birth", session.patientBirth)
    .put("operation", operationId)
    .put("attach", session.attachId)
    .put("check", session.checkCode)
    .put("kind", kind)
    .put("mime", mime)
    .put("doc_type", pageType.name)
    .put("page", pageNumber)
    .put("id", fileId)
    .put("awaiting", awaiting)
    .put("bytes", encodePages())
    .toString()
