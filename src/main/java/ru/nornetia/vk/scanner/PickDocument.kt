/*
 * Reads a picked document from a content URI into memory, capped at 15 MiB, and identifies it as
 * JPEG, PNG or PDF from its leading bytes. It then renders the first page, saves a draft of the
 * file, and fills the picked-file state before switching to the review screen. If the activity is
 * hidden or the screen has left this session, the preview is recycled and the file wiped without
 * showing it. Any exception also wipes the file and is rethrown.
 */
package ru.nornetia.vk.scanner

import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.pickDocument(
    type: DocType,
    session: Screen.InSession,
    uri: Uri,
) {
    // 15 * 1024 * 1024 = 15,728,640 bytes.
    val maxFileBytes = 15 * 1024 * 1024
    val bytes = withContext(Dispatchers.IO) {
        val input = contentResolver.openInputStream(uri)
            ?: throw ApiException("file_invalid")
        input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                // Checked before writing, so the buffer never exceeds the cap: with 15,725,000
                // bytes held, an 8,192-byte read throws.
                if (output.size() + read > maxFileBytes) {
                    throw ApiException("file_too_big")
                }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }
    // The type comes from the file's content, not from its name or declared MIME type.
    val kind = when {
        bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte() -> "JPEG"

        bytes.size >= 8 &&
            bytes.copyOfRange(0, 8).contentEquals(
                byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10),
            ) -> "PNG"

        bytes.size >= 5 &&
            String(bytes, 0, 5, Charsets.US_ASCII) == "%PDF-" -> "PDF"

        else -> {
            // Clears the read bytes before rejecting the file.
            bytes.fill(0)
            throw ApiException("file_type_unknown")
        }
    }
    val mimeType = when (kind) {
        "JPEG" -> "image/jpeg"
        "PNG" -> "image/png"
        else -> "application/pdf"
    }
    val file = WorkspacePickedFile(
        bytes = bytes,
        mime = mimeType,
        kind = kind,
        docType = type,
        page = sentCount.intValue + 1,
    )
    try {
        val content = file.render(cacheDir)
        val firstPage = withContext(Dispatchers.IO) {
            content.page(0)
        }
        // The identity check detects that the session changed while the page was rendering.
        if (hidden ||
            screen.value !== session
        ) {
            firstPage.first.recycle()
            file.wipe()
            return
        }
        val persisted = savePickedDraft(
            s = session,
            file = file,
            awaiting = false,
        )
        if (!persisted) {
            firstPage.first.recycle()
            file.wipe()
            fail("Не удалось защитить черновик. Файл не отправлен.")
            return
        }
        // Checked again because the state may have changed while the draft was being saved.
        if (hidden ||
            screen.value !== session
        ) {
            firstPage.first.recycle()
            file.wipe()
            return
        }
        pickedFile.value = file
        pickedContent = content
        pickedPreview.value = firstPage.first
        pickedPage.intValue = 0
        pickedPages.intValue = firstPage.second
        pickedAttempted.value = false
        // Switched last, so the review screen opens with every picked field already set.
        screen.value = Screen.PickedReview(session)
    } catch (error: Exception) {
        file.wipe()
        throw error
    }
}
