/*
 * Holds the Compose state for the current screen, the paired device, the chosen patient and the
 * document being sent, and restores a saved draft either as a pending camera page or as a picked
 * file under review. Each asynchronous block takes a ticket from calendarVisibility before its
 * work starts. After every suspension it checks hidden and accepts(ticket) again and drops the
 * result if the activity is hidden or the ticket is no longer accepted. On those early exits,
 * discarded bitmaps are recycled and decoded draft buffers are wiped or zeroed.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    /**
     * Issues tickets; a result is applied only while accepts still returns true for the ticket
     * taken when the work began.
     */
    private val calendarVisibility = CalendarVisibilityGate()

    /** Текущий экран интерфейса приложения. */
    private val screen = mutableStateOf<Screen>(Screen.WorkspaceWait)

    /** Информация о парном устройстве или пустое значение, если устройство ещё не
     * сопряжено. */
    private val paired = mutableStateOf<Paired?>(null)

    /** Данные карты выбранного пациента. */
    private val patientCard = mutableStateOf<PatientCard?>(null)
    /**
     * Restoring a draft sets this to Screen.Home.
     */
    private var patientOrigin: Screen? = null

    /** Открытый документ выбранного файла. */
    private var pickedContent: WorkspaceDocument? = null
    /**
     * A deferred screen; resumeDocumentDraft consumes it once and clears it.
     */
    private val suspendedCapture = mutableStateOf<Screen?>(null)
    /**
     * Zero-based index of the shown page of the picked file; pickedPages holds its page count.
     */
    private val pickedPage = mutableIntStateOf(0)
    private val pickedPages = mutableIntStateOf(0)
    /**
     * Restored from the draft's "awaiting" flag.
     */
    private val pickedAttempted = mutableStateOf(false)
    private val docType = mutableStateOf<DocType?>(null)
    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException, and
     * draft restore calls exists and wipe on it.
     */
    lateinit var fileDraftCache: CalendarCache
    private val pickedFile = mutableStateOf<WorkspacePickedFile?>(null)
    /**
     * Mirrors fileDraftCache.exists(); it is refreshed after every draft load and cleared when a
     * foreign draft is wiped.
     */
    private val fileDraftAvailable = mutableStateOf(false)
    private val pageAwaiting = mutableStateOf(false)
    private val pickedPreview = mutableStateOf<Bitmap?>(null)

    /** Страница с камеры, ожидающая отправки. */
    private val pending = mutableStateOf<OutgoingPage?>(null)

    /** Число отправленных страниц текущего документа. */
    private val sentCount = mutableIntStateOf(0)

    /**
     * While true, finished asynchronous work is discarded instead of being applied.
     */
    private var hidden = false

    /**
     * Возобновляет сохранённый черновик документа после проверки отпечатка.
     */
    private fun resumeDocumentDraft() {
        val device = paired.value ?: return
        // The ticket is taken before the fingerprint prompt, so a gate change during the prompt
        // makes the whole restore stale.
        val requested = calendarVisibility.ticket()
        run {
            if (!askFingerprint(Server.CLINIC, "Черновик документа")) return@run
            if (hidden || !calendarVisibility.accepts(requested)) return@run
            val userScreen = suspendedCapture.value
            // A deferred screen is shown directly unless it is an InSession screen, a file draft
            // exists and no camera page is pending.
            if (userScreen != null) {
                suspendedCapture.value = null
                // Без сохранённого файла черновика возвращаемся к отложенному экрану.
                if (userScreen !is Screen.InSession || !fileDraftAvailable.value || pending.value != null) {
                    screen.value = userScreen
                    return@run
                }
            }
            // A load result that is not CacheLoad.Data, or Data without raw, yields null and is
            // reported as missing or expired.
            val draft = (withContext(Dispatchers.IO) { loadDraftData(this@MainActivity) } as? CacheLoad.Data)?.raw
                ?.let(::JSONObject)
            fileDraftAvailable.value = fileDraftCache.exists()
            if (draft == null) {
                fail("Черновик отсутствует или истёк.")
                return@run
            }
            // A draft saved for another device is wiped, not restored.
            if (draft.getString("device") != device.deviceId) {
                fileDraftCache.wipe()
                fileDraftAvailable.value = false
                return@run
            }
            // A blank patient id counts as none: no lookup is done, and name and birth come from
            // the draft itself.
            val patientId = draft.getString("patient").takeIf(String::isNotBlank)
            val verifiedPatient = patientId?.let {
                withContext(Dispatchers.IO) {
                    findDraftPatient(device, this@MainActivity, draft, it)
                }
            }
            if (hidden || !calendarVisibility.accepts(requested)) return@run
            // If the lookup returns nothing or a patient with a different id, the restore fails
            // with not_found.
            if (patientId != null && verifiedPatient?.id != patientId) {
                throw ApiException("not_found")
            }
            val verifiedScreen = Screen.InSession(
                draft.getString("attach"), draft.getString("check"), patientId,
                verifiedPatient?.name ?: draft.getString("name"),
                verifiedPatient?.birth ?: draft.getString("birth"),
            )
            val restoredType = DocType.valueOf(draft.getString("doc_type"))
            val restoredIndex = draft.getInt("page")
            val restoredClient = draft.getString("id")
            val restoredAwaiting = draft.getBoolean("awaiting")
            val restoredKind = draft.getString("kind")
            val bytes = withContext(Dispatchers.Default) { decodeDraftBytes(draft) }
            // A stale restore zeroes the decoded bytes before leaving.
            val draftWasStale = hidden || !calendarVisibility.accepts(requested)
            if (draftWasStale) {
                bytes.fill(0)
                return@run
            }
            patientCard.value = verifiedPatient
            patientOrigin = Screen.Home
            docType.value = restoredType
            // The draft stores the next page number, so page 3 means two pages were already sent.
            sentCount.intValue = restoredIndex - 1
            // Only the kind "CAMERA" restores a pending page; every other kind is reopened as a
            // picked file.
            if (restoredKind == "CAMERA") {
                pending.value = OutgoingPage(
                    bytes, restoredType, restoredIndex, restoredClient,
                )
                pageAwaiting.value = restoredAwaiting
                screen.value = verifiedScreen
                return@run
            }
            val mime = draft.getString("mime")
            val restoredFile = WorkspacePickedFile(
                bytes = bytes, mime = mime, draftKind = restoredKind,
                draftType = restoredType, nextPage = restoredIndex,
                clientPage = restoredClient,
            )
            // If rendering or loading the preview fails, the file bytes are wiped before the
            // exception is rethrown.
            val opened = try {
                restoredFile.render(this@MainActivity.cacheDir)
            } catch (e: Exception) {
                restoredFile.wipe()
                throw e
            }
            val (restoredPreview, restoredTotal) = try {
                withContext(Dispatchers.IO) { loadDraftPreview(opened) }
            } catch (e: Exception) {
                restoredFile.wipe()
                throw e
            }
            if (hidden || !calendarVisibility.accepts(requested)) {
                restoredPreview.recycle()
                restoredFile.wipe()
                return@run
            }
            pickedFile.value = restoredFile
            pickedContent = opened
            pickedPreview.value = restoredPreview
            // Review always starts at the first page, whatever page number the draft stored.
            pickedPage.intValue = 0
            pickedPages.intValue = restoredTotal
            pickedAttempted.value = restoredAwaiting
            screen.value = Screen.PickedReview(verifiedScreen)
        }
    }

    /** Показывает страницу выбранного файла. */
    private fun showPickedPage(index: Int) {
        // Does nothing when no document is open.
        val pdf = pickedContent ?: return
        val requested = calendarVisibility.ticket()
        run {
            val (bitmap, total) = withContext(Dispatchers.IO) {
                loadPickedPagePreview(pdf, index)
            }
            // The page is also dropped if the user has left PickedReview in the meantime.
            if (hidden || !calendarVisibility.accepts(requested) ||
                screen.value !is Screen.PickedReview
            ) {
                bitmap.recycle()
                return@run
            }
            // The old bitmap is recycled only after the new one has been accepted to replace it.
            pickedPreview.value?.recycle()
            pickedPreview.value = bitmap
            pickedPage.intValue = index
            pickedPages.intValue = total
        }
    }

}
