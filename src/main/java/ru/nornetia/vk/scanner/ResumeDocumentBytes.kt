/*
 * Decodes the payload's bytes field with the standard Base64 decoder; getString throws when the
 * field is absent.
 */
package ru.nornetia.vk.scanner

import java.util.Base64

import org.json.JSONObject

class ResumeDocumentBytes(private val payload: JSONObject) {
    suspend operator fun invoke(): ByteArray = Base64.getDecoder().decode(payload.getString("bytes"))
}
