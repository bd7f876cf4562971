/*
 * Holds a picked file's bytes until they are uploaded or discarded. send uploads the bytes through
 * ApiClient and then wipes them, after which render, send and encodedDraft fail.
 */
package ru.nornetia.vk.scanner

import java.io.File
import java.util.Base64
import java.util.UUID

class WorkspacePickedFile internal constructor(
    private var bytes: ByteArray?,
    val mime: String,
    val kind: String,
    val docType: DocType,
    val page: Int,
    val clientFileId: String = UUID.randomUUID().toString(),
) {
    /**
     * Reports 0 after wipe.
     */
    val size: Int get() = bytes?.size ?: 0
    internal fun encodedDraft(): String = Base64.getEncoder().encodeToString(checkNotNull(bytes))

    /**
     * Passes the same array, so a later wipe also zeroes the document's bytes.
     */
    fun render(cacheDir: File): WorkspaceDocument =
        WorkspaceDocument(bytes ?: error("file wiped"), kind, cacheDir)

    internal fun send(api: ApiClient, token: String, patientId: String): UploadResult {
        val result = api.uploadPatientDocument(
            token, patientId, bytes ?: error("file wiped"), "document",
            mime, docType, page, clientFileId,
        )
        // Reached only after the upload returns; if it throws, the bytes are kept for a retry.
        wipe()
        return result
    }

    fun wipe() {
        bytes?.fill(0)
        bytes = null
    }
}
