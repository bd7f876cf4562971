/*
 * Reads a picked file into memory under a size cap and uploads it as an OTHER-type patient
 * document carrying the pending file's mutation.
 */
package ru.nornetia.vk.scanner

import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Читает выбранный файл (JPEG, PNG или PDF, не больше 15 МБ) и отправляет его как документ пациента
 * с выданной мутацией. Прочитанные байты обнуляются после отправки.
 */
internal suspend fun StaffActivity.sendPickedFileUpload(
    uri: Uri,
    token: String,
    id: String,
    target: StaffActivity.PendingFile
): UploadResult {
    val mime = contentResolver.getType(uri) ?: throw ApiException("file_type_unknown")
    // Only JPEG, PNG and PDF pass, and any other MIME type fails before the stream is opened.
    val name = when (mime) {
        "image/jpeg" -> "document.jpg"
        "image/png" -> "document.png"
        "application/pdf" -> "document.pdf"
        else -> throw ApiException("file_type_unknown")
    }
    val bytes = contentResolver.openInputStream(uri)
        ?.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // A negative count marks the end of the stream and ends the copy loop.
                if (read < 0) break
                // Ограничение размера: 15 МБ
                if (out.size() + read > 15728640) throw ApiException("file_too_big")
                out.write(buffer, 0, read)
            }
            out.toByteArray()
        }
        ?: throw ApiException("file_invalid")
    return try {
        api.uploadPatientDocument(token, id, bytes, name, mime, DocType.OTHER, 1, target.mutation)
    } finally {
        // This runs whether the upload succeeds or throws, so the in-memory copy is cleared on
        // every path.
        bytes.fill(0)
    }
}
