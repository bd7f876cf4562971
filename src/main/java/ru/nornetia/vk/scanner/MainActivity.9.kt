/*
 * Runs a document-scanning screen whose UI reads the Compose state fields held here: the patient
 * card and its notes, the current Screen, the picked file with its preview, and the encrypted file
 * draft. A picked document goes from documentPicker to onDocumentPicked, and savePickedDraft hands
 * it to saveFileDraft. saveFileDraft encodes the draft off the main thread, stores it in
 * fileDraftCache and keeps fileDraftAvailable in step with the cache. discardPicked undoes all of
 * this. Async results are applied only while the activity is not hidden.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    /**
     * Must be assigned before discardPicked or saveFileDraft runs, or the lateinit access throws.
     */
    private lateinit var fileDraftCache: CalendarCache
    /**
     * Remembers the session the picker was opened from, because the launcher callback receives
     * only the uri.
     */
    private var pendingPickSession: Screen.InSession? = null
    private val patientCard = mutableStateOf<PatientCard?>(null)
    private val patientNotes = mutableStateOf<List<WorkspaceNote>>(emptyList())
    private val confirmFileDiscard = mutableStateOf<Screen.InSession?>(null)
    private val fileDraftAvailable = mutableStateOf(false)
    private val suspendedCapture = mutableStateOf<Screen?>(null)
    private val pageAwaiting = mutableStateOf(false)
    private val pickedFile = mutableStateOf<WorkspacePickedFile?>(null)
    private val pickedPreview = mutableStateOf<Bitmap?>(null)
    private val pickedAttempted = mutableStateOf(false)
    private val screen = mutableStateOf<Screen>(Screen.Setup)
    /**
     * A plain field, not observable state; it is cleared together with pickedFile.
     */
    private var pickedContent: WorkspaceDocument? = null
    val busy = mutableStateOf(false)

    private val paired = mutableStateOf<Paired?>(null)
    private val docType = mutableStateOf<DocType?>(null)
    private val pending = mutableStateOf<OutgoingPage?>(null)
    private val sentCount = mutableIntStateOf(0)
    /**
     * Checked before applying async results and before prompting for a fingerprint.
     */
    private var hidden = false
    private val calendarVisibility = CalendarVisibilityGate()
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. The uri is null when the user cancels, and it is passed on
     * unchanged.
     */
    private val documentPicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> onDocumentPicked(uri) }

    private fun deleteNote(note: WorkspaceNote) {
        val card = patientCard.value ?: return
        val p = paired.value ?: return
        // The ticket is taken before the IO call, so a later change in the gate makes the returned
        // list stale and it is ignored.
        val ticket = calendarVisibility.ticket()
        run {
            val list = withContext(Dispatchers.IO) { workspace.deleteNote(p, card, note) }
            // The list is shown only if the activity is visible, the ticket is still accepted and
            // the patient card is still on screen.
            if (!hidden && calendarVisibility.accepts(ticket) && screen.value is Screen.PatientCard) {
                patientNotes.value = list
                ok("Пометка удалена.")
            }
        }
    }

    // Opens the document zone straight from the patient card; refused while a
    // file draft or a suspended capture is still pending.
    private fun startDirectDocument() {
        val value = patientCard.value ?: return
        if (fileDraftAvailable.value || suspendedCapture.value != null) {
            fail("Сначала завершите черновик документа с главного экрана.")
            return
        }
        docType.value = null
        pageAwaiting.value = false
        sentCount.intValue = 0
        // The pending page is wiped before its reference is dropped.
        pending.value?.wipe()
        pending.value = null
        // The session starts with empty pairing and ingest token and takes the patient's id, name
        // and birth from the card.
        screen.value = Screen.InSession(
            pairing = "",
            ingestToken = "",
            patientId = value.id,
            patientName = value.name,
            patientBirth = value.birth,
        )
    }

    // Opens the content picker for the chosen document type while no page is pending.
    private fun pickDocument(s: Screen.InSession) {
        // Returns silently, for example when a page is already pending.
        if (s.patientId == null || docType.value == null || pending.value != null) return
        pendingPickSession = s
        documentPicker.launch(arrayOf("image/jpeg", "image/png", "application/pdf"))
    }

    // Drops the picked file, its preview and the file draft; asks for
    // confirmation first unless the discard is already confirmed.
    private fun discardPicked(s: Screen.InSession, trustedSelection: Boolean = false) {
        if (busy.value && !trustedSelection) return
        // With a picked file, the first call only records s for the confirmation dialog; a call
        // with trustedSelection true skips this and discards.
        if (!trustedSelection && pickedFile.value != null) {
            confirmFileDiscard.value = s
            return
        }
        pickedFile.value?.wipe()
        pickedFile.value = null
        pickedContent = null
        // The bitmap is recycled before the reference is cleared, to free its pixels at once.
        pickedPreview.value?.recycle()
        pickedPreview.value = null
        pickedAttempted.value = false
        fileDraftCache.wipe()
        fileDraftAvailable.value = false
        screen.value = s
    }

    // Encodes the file draft and stores it, asking for a fingerprint when the
    // cache needs one. Returns whether the draft was saved.
    private suspend fun saveFileDraft(
        s: Screen.InSession,
        type: DocType,
        page: Int,
        id: String,
        mime: String,
        kind: String,
        awaiting: Boolean,
        encode: () -> String?,
    ): Boolean {
        val p = paired.value ?: return false
        // Falls back to an empty id when there is no card or no selected operation.
        val operationId = patientCard.value?.selectedOperation?.id.orEmpty()
        val draft = withContext(Dispatchers.IO) {
            encodeDraft(
                p,
                s,
                operationId,
                kind,
                mime,
                type,
                page,
                id,
                awaiting,
                encode,
            )
        }
        var result = withContext(Dispatchers.IO) { fileDraftCache.store(draft) }
        // If the activity is hidden, no prompt is shown; the result stays NeedsFingerprint and the
        // function returns false.
        if (result == CryptResult.NeedsFingerprint && !hidden) {
            val verified = askFingerprint(
                Server.CLINIC,
                "Защитить документ",
            )
            if (verified) {
                // A declined fingerprint leaves the earlier result, so false is returned.
                result = withContext(Dispatchers.IO) { fileDraftCache.encrypt(draft) }
            }
        }
        // Availability follows what the cache holds, whatever the result of this save was.
        fileDraftAvailable.value = fileDraftCache.exists()
        return result is CryptResult.Done
    }

    /**
     * The encoded body is read only when encodeDraft calls the lambda, on the IO dispatcher.
     */
    private suspend fun savePickedDraft(s: Screen.InSession, file: WorkspacePickedFile, awaiting: Boolean): Boolean = saveFileDraft(
        s,
        file.docType,
        file.page,
        file.clientFileId,
        file.mime,
        file.kind,
        awaiting,
    ) { file.encoded.body }
}
