/*
 * Fetches a patient's consult sheet or documents from the paired server, renders document pages to
 * bitmaps, uploads a picked file, and switches the Compose screen state to match. Each fetch or
 * render runs on Dispatchers.IO. Its result is applied only if calendarVisibility still accepts
 * the ticket taken before it started, the activity is not hidden and the expected screen is still
 * showing. Otherwise the result is released and the visible state stays as it was. An opened
 * document stays in documentContent and documentBitmap until backFromDocument wipes it and returns
 * to the patient card.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    /**
     * Holds the opened document while Screen.Document shows it. showFreshDocument sets it,
     * showDocumentPage renders other pages from it, and backFromDocument wipes it.
     */
    private var documentContent: WorkspaceDocument? = null
    internal lateinit var fileDraftCache: CalendarCache
    internal var hidden = false
    internal var pickedContent: WorkspaceDocument? = null
    internal var sheetId: String? = null
    internal val patientCard = mutableStateOf<PatientCard?>(null)
    private val fileDraftAvailable = mutableStateOf(false)
    internal val suspendedCapture = mutableStateOf<Screen?>(null)
    private val selectedDocument = mutableStateOf<PatientDocument?>(null)
    private val consultSheet = mutableStateOf<String?>(null)
    private val documentBitmap = mutableStateOf<Bitmap?>(null)
    /**
     * Zero-based index of the shown page; the first page opens as 0. The page count below comes
     * from the second value the renderer returns.
     */
    private val documentPage = mutableIntStateOf(0)
    private val documentPages = mutableIntStateOf(0)
    internal val pickedFile = mutableStateOf<WorkspacePickedFile?>(null)
    internal val pickedPreview = mutableStateOf<Bitmap?>(null)
    internal val pickedAttempted = mutableStateOf(false)
    internal val screen: MutableState<Screen>
    internal val paired = mutableStateOf<Paired?>(null)
    internal val calendarVisibility = CalendarVisibilityGate()
    internal val sentCount = mutableIntStateOf(0)

    /**
     * Does nothing unless a picked file, a pairing and a patient id are all present.
     */
    private fun sendPicked(session: Screen.InSession) {
        val file = pickedFile.value ?: return
        val server = paired.value ?: return
        val patientId = session.patientId ?: return
        run {
            val token = accessToken(server)
            // The draft is stored before the upload starts; nothing is sent without it.
            if (!savePickedDraft(session, file, true)) {
                fail("Черновик не удалось сохранить. Файл не отправлен.")
                return@run
            }
            // Set before the upload, so the attempt is recorded even if uploadPicked throws.
            pickedAttempted.value = true
            withContext(Dispatchers.IO) {
                uploadPicked(file, server, this@MainActivity, token, patientId)
            }
            // If the user is still on the review screen, discardPicked clears it and success is
            // reported. Otherwise the state is cleared by hand below. Both paths store the file's
            // page value in sentCount.
            if (!hidden && screen.value is Screen.PickedReview) {
                sentCount.intValue = file.page
                discardPicked(session, confirmed = true)
                ok("Документ принят сервером. Копия на телефоне стёрта.")
                return@run
            }
            // The review screen is gone: drop the picked file and keep the session to return to.
            fileDraftCache.wipe()
            fileDraftAvailable.value = false
            pickedFile.value = null
            pickedContent = null
            // Recycling before dropping the reference frees the preview's pixels now instead of
            // leaving them to the collector.
            pickedPreview.value?.recycle()
            pickedPreview.value = null
            pickedAttempted.value = false
            suspendedCapture.value = session
            sentCount.intValue = file.page
        }
    }

    private fun openConsultSheet(visit: PatientVisit) {
        val server = paired.value ?: return
        val card = patientCard.value ?: return
        // The ticket is taken before the download. If the gate changes during the download,
        // accepts(ticket) turns false and the sheet is not shown.
        val ticket = calendarVisibility.ticket()
        run {
            val bytes = withContext(Dispatchers.IO) {
                authedServerPartnerFetchBytes(
                    server = server,
                    accessToken = accessToken(server),
                    activity = this@MainActivity,
                    fileUrl = neirodokReportUrl(card.id, visit.id),
                    rutokenMediaUnlock = false,
                )
            }
            try {
                if (hidden || !calendarVisibility.accepts(ticket) || screen.value !is Screen.PatientCard) return@run
                // If another patient's card was opened in the meantime, the sheet is also
                // discarded.
                if (patientCard.value?.id != card.id) return@run
                sheetId = visit.id
                consultSheet.value = String(bytes, Charsets.UTF_8)
                screen.value = Screen.Document
            } finally {
                // Runs on every exit, including the early returns, so the raw bytes are zeroed
                // once the sheet exists only as the decoded string.
                bytes.fill(0)
            }
        }
    }

    private fun openPatientDocument(doc: PatientDocument) {
        run { showFreshDocument(doc, 0) }
    }

    /**
     * The visibility check runs twice, after the fetch and again after rendering, because either
     * wait can outlast the patient card screen.
     */
    private suspend fun showFreshDocument(doc: PatientDocument, index: Int) {
        val server = paired.value ?: return
        val card = patientCard.value ?: return
        val ticket = calendarVisibility.ticket()
        val bytes = withContext(Dispatchers.IO) { authedServerPartnerFetchBytes(server, accessToken(server), activity = this@MainActivity, fileUrl = doc.fileUrl, rutokenMediaUnlock = false) }
        if (hidden || !calendarVisibility.accepts(ticket) || screen.value !is Screen.PatientCard) {
            bytes.fill(0)
            return
        }
        val fresh = try {
            WorkspaceDocument(bytes, doc.kind, cacheDir)
        } catch (error: Exception) {
            // If building the document fails, the bytes are zeroed before the error propagates.
            bytes.fill(0)
            throw error
        }
        val rendered = try {
            withContext(Dispatchers.IO) { renderOpenedDocumentPage(fresh, index) }
        } catch (error: Exception) {
            // If rendering fails, the bytes are likewise zeroed before rethrowing.
            bytes.fill(0)
            throw error
        }
        try {
            if (hidden || !calendarVisibility.accepts(ticket) || screen.value !is Screen.PatientCard) {
                // For a late result, the new bitmap is recycled and the new document wiped instead
                // of being shown.
                rendered.first.recycle()
                fresh.wipe()
                return
            }
            documentContent = fresh
            documentBitmap.value = rendered.first
            documentPage.intValue = index
            documentPages.intValue = rendered.second
            selectedDocument.value = doc
            screen.value = Screen.Document
        } catch (error: Exception) {
            bytes.fill(0)
            throw error
        }
    }

    /**
     * Renders another page of the document that is already open. The old bitmap is recycled only
     * after the new one is ready, so a recycled bitmap is never on screen.
     */
    private fun showDocumentPage(index: Int) {
        val document = documentContent ?: return
        val ticket = calendarVisibility.ticket()
        run {
            val rendered = withContext(Dispatchers.IO) {
                renderOpenedDocumentPage(document, index)
            }
            // If the document was closed while rendering, only the new bitmap is released and the
            // shown page stays untouched.
            if (hidden || !calendarVisibility.accepts(ticket) || screen.value !is Screen.Document) {
                rendered.first.recycle()
                return@run
            }
            documentBitmap.value?.recycle()
            documentBitmap.value = rendered.first
            documentPage.intValue = index
            documentPages.intValue = rendered.second
        }
    }

    /**
     * Clears both the consult-sheet state and the document state, so whichever view was open
     * leaves no content or bitmap behind.
     */
    private fun backFromDocument() {
        sheetId = null
        consultSheet.value = null
        documentContent?.wipe()
        documentContent = null
        documentBitmap.value?.recycle()
        documentBitmap.value = null
        selectedDocument.value = null
        screen.value = Screen.PatientCard
    }
}
