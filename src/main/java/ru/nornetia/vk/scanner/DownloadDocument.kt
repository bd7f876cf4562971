/*
 * Fetches a patient document on the IO dispatcher and writes its bytes to the chosen URI. It then
 * sets the activity's success message.
 */
package ru.nornetia.vk.scanner

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StaffActivity.downloadDocument(export: StaffActivity.DocumentExport, uri: Uri) {
    withContext(Dispatchers.IO) {
        val bytes = api.patientDocument(export.token, export.patientId, export.fileId, true)
        try {
            // A null output stream becomes ApiException("file_invalid"). The bytes are still
            // zeroed, and the success message is never set.
            contentResolver.openOutputStream(uri)?.use { output ->
                output.write(bytes)
            } ?: throw ApiException("file_invalid")
        } finally {
            // Содержимое документа не остаётся в памяти после записи.
            bytes.fill(0)
        }
    }
    message = "Документ сохранён"
}
