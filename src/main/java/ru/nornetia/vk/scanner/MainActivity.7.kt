/*
 * Restores a saved patient view, opens patients from the visit list or calendar, and runs the note
 * editor with an encrypted one-day draft. Screens are switched by writing the Compose
 * `MutableState` fields, which hold the shared state. Asynchronous loads are applied only if the
 * activity is still visible and a login generation or calendar ticket captured beforehand is still
 * current. Closing the editor runs `noteChanged`, then `persistNoteDraft`, then
 * `noteDraftPayload`, and finally the draft cache, so an unsaved note is either stored or the user
 * must confirm discarding it.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.view.WindowManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * This file shows one part of the MainActivity class. This part restores a saved
 * patient view, opens patient and operation records, and manages the note editor
 * together with its locally saved draft.
 *
 * Members declared in other parts of the class and used here:
 *   fun getTransport(): Transport
 *   fun ok(text: String)
 *   fun fail(text: String)
 *   suspend fun vkToken(p: Paired, fresh: Boolean): String
 *   fun run(server: Server?, function: suspend () -> Unit)
 *   fun loadCalendar(date: LocalDate, z: Boolean)
 *   private suspend fun showFreshDocument(doc: PatientDocument, index: Int)
 */
class MainActivity : FragmentActivity() {
    /**
     * Captured before a restore's network calls and compared afterwards; if it differs, the loaded
     * result is dropped.
     */
    internal var chiefLoginGeneration = 0
    private var hidden = false
    /**
     * While non-null it keeps `draftAvailable` true even when no cache file exists; a successful
     * save or a discard clears it.
     */
    private var lockedNoteDraft: String? = null
    private lateinit var noteDraftCache: CalendarCache
    /**
     * Scroll offset given to the restored patient card.
     */
    private var resumeCardY = 0
    private var sheetId: String? = null
    private lateinit var calMode: MutableState<CalMode>
    private lateinit var board: DayBoard
    private lateinit var patientOrigin: Screen
    private lateinit var calAnchor: MutableState<LocalDate>
    private lateinit var calFeed: MutableState<Feed>
    private lateinit var patientCard: MutableState<PatientCard?>
    private lateinit var patientNotes: MutableState<List<WorkspaceNote>>
    private lateinit var noteText: MutableState<String>
    private lateinit var noteLabel: MutableState<String>
    /**
     * A new UUID is made each time the editor opens and is stored in the draft payload.
     */
    private var noteMutationId: String? = null
    private lateinit var noteAwaiting: MutableState<Boolean>
    private lateinit var confirmDraftDiscard: MutableState<Boolean>
    private lateinit var draftAvailable: MutableState<Boolean>
    private lateinit var editingNote: MutableState<WorkspaceNote?>
    private lateinit var consultSheet: MutableState<String?>
    private lateinit var screen: MutableState<Screen>
    private lateinit var paired: MutableState<Paired?>
    private lateinit var status: MutableState<Status?>
    private lateinit var busy: MutableState<Boolean>
    private lateinit var calendarVisibility: CalendarVisibilityGate
    private lateinit var page: MutableState<Bitmap?>

    /** Restores a saved patient card and, when asked, reopens one of its visit sheets or documents. */
    suspend fun restorePatient(
        file: ResumeFile,
        sheet: String?
    ) {
        // Without a pairing the restore silently does nothing.
        val pairing = paired.value ?: return
        val activationGeneration = chiefLoginGeneration
        val server = ApiClient(pairing.baseUrl, getTransport())
        val token = vkToken(pairing, false)
        val (card, notes) = withContext(Dispatchers.IO) {
            server.resumePatient(token, file)
        }
        // The result is discarded if the activity was hidden or the login generation changed while
        // loading.
        if (hidden || activationGeneration != chiefLoginGeneration) return
        board.setCardScroll(ScrollState(resumeCardY))
        // Only the calendar is remembered as an origin; any other current screen makes Back lead
        // to Home.
        patientOrigin = if (screen.value == Screen.Calendar) {
            Screen.Calendar
        } else {
            Screen.Home
        }
        patientCard.value = card
        patientNotes.value = notes
        screen.value = Screen.PatientCard
        // A sheet is fetched only if its id is one of the card's visits; otherwise the document
        // branch below is tried.
        if (sheet != null && card.visits.any { it.id == sheet }) {
            val document = withContext(Dispatchers.IO) { server.sheet(token, card.id, sheet) }
            try {
                if (hidden || activationGeneration != chiefLoginGeneration) return
                sheetId = sheet
                // The bytes are decoded for display; the finally block zeroes the buffer even on
                // the early return above.
                consultSheet.value = String(document, Charsets.UTF_8)
                screen.value = Screen.Document
            } finally {
                // The plaintext sheet must not stay in memory.
                document.fill(0)
            }
            // Returning here keeps a sheet and a document from both being opened.
            return
        }
        // If the saved document id is not among the card's documents, ApiException("not_found")
        // propagates to the caller.
        if (file.file != null) {
            val document = card.documents.firstOrNull { it.id == file.file }
                ?: throw ApiException("not_found")
            showFreshDocument(document, file.page)
        }
    }

    /** Opens a patient and its workspace notes from the visit list. */
    private fun openPatient(patientId: String) {
        val pairing = paired.value ?: return
        // The ticket is taken before loading; the result is applied only if the gate still accepts
        // it.
        val request = calendarVisibility.ticket()
        run {
            val loaded = withContext(Dispatchers.IO) {
                vkApi(pairing) { loadPatient(it, patientId) }
            }
            // The result is shown only while the visit list is still on screen, so a load that
            // finishes after navigation changes nothing.
            if (!hidden && calendarVisibility.accepts(request) && screen.value is Screen.VisitList) {
                board.setCardScroll(ScrollState(0))
                board.setDocs(false)
                patientCard.value = loaded.first
                patientNotes.value = loaded.second
                patientOrigin = Screen.VisitList
                screen.value = Screen.PatientCard
            }
        }
    }

    /** Opens the patient of an operation shown in the calendar. */
    private fun openOperationPatient(opId: String) {
        val pairing = paired.value ?: return
        val request = calendarVisibility.ticket()
        run {
            val loaded = withContext(Dispatchers.IO) {
                vkApi(pairing) { loadOperationPatient(it, opId) }
            }
            if (!hidden && calendarVisibility.accepts(request) && screen.value == Screen.Calendar) {
                // FLAG_SECURE is set on the window before the patient card from the calendar is
                // shown.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
                board.setCardScroll(ScrollState(0))
                board.setDocs(false)
                patientCard.value = loaded.first
                patientNotes.value = loaded.second
                patientOrigin = Screen.Calendar
                screen.value = Screen.PatientCard
            }
        }
    }

    /** Returns from a patient card to the screen it was opened from. */
    fun backFromPatient() {
        // Back is ignored while an operation is in progress.
        if (busy.value) return
        board.setDocs(false)
        patientCard.value = null
        patientNotes.value = emptyList()
        // The origin is read and then reset to Home, so a card opened later without setting its
        // origin returns Home.
        val destination = patientOrigin
        patientOrigin = Screen.Home
        status.value = null
        screen.value = destination
        // Only the operations feed is reloaded on return to the calendar.
        if (destination == Screen.Calendar && calFeed.value == Feed.OPS) {
            loadCalendar(CalendarLogic.loadFrom(calMode.value, calAnchor.value))
        }
    }

    /** Opens an action-specific ephemeral editor for a new or server-current own note. */
    private fun editNote(note: WorkspaceNote? = null) {
        // There is one draft slot, so the editor refuses to open while a stored draft exists.
        if (draftAvailable.value) {
            fail("Сначала восстановите или удалите сохранённый черновик с главного экрана.")
            return
        }
        editingNote.value = note
        noteText.value = note?.text.orEmpty()
        // New notes default to "organization"; `noteChanged` uses the same default, so an
        // untouched new note counts as unchanged.
        noteLabel.value = note?.label ?: "organization"
        noteMutationId = UUID.randomUUID().toString()
        noteAwaiting.value = false
        screen.value = Screen.NoteEditor
    }

    /** Encrypted cache file in the no-backup directory, kept for one day. */
    private fun workCache(name: String): CalendarCache {
        // 86_400_000 ms is 24 hours; each cache name gets its own key alias and file.
        return CalendarCache(
            File(noBackupFilesDir, "$name.bin"),
            AndroidCacheCipher("vk_doctor_$name"),
            86_400_000L,
        )
    }

    /**
     * True if a save is awaited or the text or label differs from the original. Example: a new
     * note with empty text and label "organization" gives false.
     */
    private fun noteChanged(): Boolean = noteAwaiting.value ||
        noteText.value != editingNote.value?.text.orEmpty() ||
        noteLabel.value != (editingNote.value?.label ?: "organization")

    /**
     * Returns null without a pairing or an open patient. For a new note, the ids are empty and the
     * version is 0.
     */
    private fun noteDraftPayload(): String? {
        val pairing = paired.value ?: return null
        val patient = patientCard.value ?: return null
        val original = editingNote.value
        return JSONObject()
            .put("device", pairing.deviceId)
            .put("patient", patient.id)
            .put("operation", patient.selectedOperation?.id.orEmpty())
            .put("note", original?.id.orEmpty())
            .put("version", original?.version ?: 0)
            .put("original", original?.text.orEmpty())
            .put("label", noteLabel.value)
            .put("text", noteText.value)
            .put("mutation", noteMutationId)
            .put("awaiting", noteAwaiting.value)
            .toString()
    }

    /** Saves the unsaved note as a draft, or removes a stale draft when nothing changed. */
    private fun persistNoteDraft(): Boolean {
        // If nothing changed, a leftover draft is wiped and the call counts as success.
        if (!noteChanged()) {
            if (draftAvailable.value) {
                noteDraftCache.wipe()
                draftAvailable.value = false
            }
            return true
        }
        val payload = noteDraftPayload() ?: return false
        // Only a `CryptResult.Done` result counts as saved.
        val saved = noteDraftCache.save(payload) is CryptResult.Done
        if (saved) lockedNoteDraft = null
        // Recomputed from the lock and the file, so a failed save still reports a draft that
        // already exists.
        draftAvailable.value = lockedNoteDraft != null || noteDraftCache.exists()
        return saved
    }

    /** A failed encrypted save must never let the only unsaved note copy disappear silently. */
    private fun closeNoteEditor(discard: Boolean = false) {
        // Closing is ignored while busy, so the editor state cannot be cleared during a pending
        // operation.
        if (busy.value) return
        if (!discard && noteChanged()) {
            // On a successful save the editor is cleared; on failure its contents are kept and the
            // user is asked to confirm discarding them.
            if (persistNoteDraft()) {
                noteText.value = ""
                editingNote.value = null
                noteAwaiting.value = false
                screen.value = Screen.PatientCard
                ok("Черновик сохранён. Его можно восстановить с главного экрана.")
            } else {
                confirmDraftDiscard.value = true
            }
            return
        }
        // An explicit discard removes the stored draft and its lock along with the editor
        // contents.
        if (discard) {
            noteDraftCache.wipe()
            draftAvailable.value = false
            lockedNoteDraft = null
        }
        // Reached on a plain close of an unchanged note or on a confirmed discard; either way the
        // confirmation prompt is dismissed.
        confirmDraftDiscard.value = false
        noteText.value = ""
        editingNote.value = null
        noteAwaiting.value = false
        screen.value = Screen.PatientCard
    }
}
