/*
 * A photographed page waiting to be sent: its redacted JPEG, document type, page number and the
 * client file id that a retry repeats. It goes to the attach session or straight into the
 * patient's card, and its bytes are zeroed once the server has taken them or the page is dropped.
 */
package ru.nornetia.vk.scanner

import java.util.Base64
import java.util.UUID

class OutgoingPage(
    private var bytes: ByteArray?,
    val docType: DocType,
    val page: Int,
    val clientFileId: String = UUID.randomUUID().toString(),
) {
    /** The JPEG as it will be sent; throws once the page is wiped. */
    val originalBytes: ByteArray get() = bytes ?: error("page wiped")

    internal fun encodedDraft(): String = Base64.getEncoder().encodeToString(originalBytes)

    /** Sends to the attach session; if it throws, the bytes are kept for a retry. */
    internal fun send(client: ApiClient, token: String, attachId: String): UploadResult =
        client.upload(token, attachId, originalBytes, docType, page, clientFileId).also { wipe() }

    /** Sends into the patient's card; if it throws, the bytes are kept for a retry. */
    internal fun sendDirect(client: ApiClient, token: String, patientId: String): UploadResult =
        client.uploadPatientDocument(
            token, patientId, originalBytes, "page.jpg", "image/jpeg", docType, page, clientFileId,
        ).also { wipe() }

    fun wipe() {
        bytes?.fill(0)
        bytes = null
    }
}
