/*
 * Persists one ReturnPoint per name in the no-backup directory through AtomicFile, so a reader
 * sees either the previous complete file or the new one.
 */
package ru.nornetia.vk.scanner

import android.content.Context
import android.util.AtomicFile
import java.io.File

class NavigationStore(context: Context, name: String) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "last-screen-$name"))

    fun clear() {
        file.delete()
    }

    fun save(owner: String, scope: String, point: ReturnPoint) {
        // A blank owner, or a point with no devices, no calendar and the TODAY pane, is not
        // stored; the old file is deleted instead, so read then returns null.
        if (owner.isBlank() || (!point.devices && point.calendar == null && point.pane == Pane.TODAY)) {
            clear()
            return
        }
        runCatching {
            val bytes = point.encode(owner, scope, System.currentTimeMillis()).toByteArray(Charsets.UTF_8)
            val stream = file.startWrite()
            try {
                stream.write(bytes)
                file.finishWrite(stream)
            } catch (error: Exception) {
                // failWrite discards the partial write; rethrowing reaches onFailure, which
                // removes the stored point altogether.
                file.failWrite(stream)
                throw error
            }
        }.onFailure {
            clear()
        }
    }

    fun read(owner: String, scope: String): ReturnPoint? = runCatching {
        ReturnPoint.decode(file.readFully().decodeToString(), owner, scope, System.currentTimeMillis())
    }.getOrNull()
}
