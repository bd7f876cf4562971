/*
 * Holds observable Compose state for a paired scanning session and uploads captured pages. In
 * upload, a page needs a pairing, is stored as a Base64 draft of its JPEG, and is then sent off
 * the main thread. After that, the pending page, draft cache and awaiting flag are reset. The
 * lateinit draft cache must be assigned before any upload. forget drops the current pairing, and
 * openAppSettings opens this app's system details screen.
 */
package ru.nornetia.vk.scanner

import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    internal val paired = mutableStateOf<Paired?>(null)
    internal val sentCount = mutableIntStateOf(0)
    private val docType = mutableStateOf(DocType.TABLE)
    private val fileDraftAvailable = mutableStateOf(false)
    private val pageAwaiting = mutableStateOf(false)
    private val pending = mutableStateOf<OutgoingPage?>(null)
    internal lateinit var fileDraftCache: CalendarCache

    // Saves the page as a protected draft first; it is sent only once the draft is stored.
    private suspend fun upload(s: Screen.InSession, page: OutgoingPage) {
        // Without a pairing this throws before anything is stored.
        val p = paired.value ?: throw ApiException("device_unknown")
        val token = accessToken(p)
        val saved = saveFileDraft(
            s,
            page.docType,
            page.page,
            page.clientFileId,
            "image/jpeg",
            "CAMERA",
            true,
        ) { Base64.encodeToString(page.originalBytes, Base64.NO_WRAP) }
        if (!saved) {
            fail("Не удалось сохранить защищённый черновик. Страница не отправлена.")
            return
        }
        pageAwaiting.value = true
        withContext(Dispatchers.IO) {
            sendPage(p, s, page, token)
        }
        // If sending throws, these resets are skipped, so the pending page and the stored draft
        // remain.
        pending.value = null
        fileDraftCache.wipe()
        fileDraftAvailable.value = false
        pageAwaiting.value = false
        // This is set to the page number rather than incremented, so after page 3 is accepted it
        // reads 3.
        sentCount.intValue = page.page
        ok("Страница ${page.page} (${page.docType.title.lowercase(Locale.ROOT)}) принята. С телефона она стёрта.")
    }

    private fun forget(localOnly: Boolean) {
        val p = paired.value ?: return
        run {
            unpair(p, localOnly)
        }
    }

    private fun openAppSettings() {
        startActivity(
            Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.fromParts("package", packageName, null),
            )
        )
    }
}
