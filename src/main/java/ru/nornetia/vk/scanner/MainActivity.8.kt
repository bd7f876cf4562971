/*
 * Holds the patient-card and note-editor state as Compose state and runs two note flows: resuming
 * a saved note draft after a fingerprint check, and saving a note so that a retry does not create
 * a duplicate. Both flows take a visibility ticket before their IO work and apply results only
 * while the activity is not hidden and the ticket is still accepted. The editor fields (label,
 * text, mutation id, awaiting flag, edited note) are filled from the draft JSON and written back
 * through persistNoteDraft, so the copy on the phone follows the editor. clearClinicalDrafts
 * resets all of this at once.
 */
package ru.nornetia.vk.scanner

import android.view.WindowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : FragmentActivity() {
    val paired: MutableState<Paired?> = mutableStateOf(null)
    val screen: MutableState<Screen> = mutableStateOf(Screen.Home)
    private val pending: MutableState<OutgoingPage?> = mutableStateOf(null)
    val pickedFile: MutableState<WorkspacePickedFile?> = mutableStateOf(null)
    val patientCard: MutableState<PatientCard?> = mutableStateOf(null)
    private val patientNotes: MutableState<List<WorkspaceNote>> = mutableStateOf(emptyList())
    private var patientOrigin: Screen? = null
    private val noteLabel: MutableState<String> = mutableStateOf("")
    private val noteText: MutableState<String> = mutableStateOf("")
    // Reused when a timed-out save is retried.
    private var noteMutationId: String? = null
    /**
     * True while a send has no confirmed result; it is stored in the draft as "awaiting", so a
     * resumed draft knows a save may already have reached the server.
     */
    private val noteAwaiting: MutableState<Boolean> = mutableStateOf(false)
    private val draftAvailable: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Raw draft JSON that resumeNoteDraft reads before the cache; every path that drops the draft
     * sets it to null.
     */
    private var lockedNoteDraft: String? = null
    private val fileDraftAvailable: MutableState<Boolean> = mutableStateOf(false)
    private val savedDiscard: MutableState<String?> = mutableStateOf(null)
    lateinit var noteDraftCache: CalendarCache
    lateinit var fileDraftCache: CalendarCache
    private val editingNote: MutableState<WorkspaceNote?> = mutableStateOf(null)
    val suspendedCapture: MutableState<Screen?> = mutableStateOf(null)
    /**
     * Starts true, so results that arrive before the activity is shown are dropped.
     */
    var hidden = true
    val calendarVisibility = CalendarVisibilityGate()

    /**
     * Needs a paired device and a passed fingerprint check. It reads the draft, checks that it
     * belongs to this device, loads the patient it names, then refills the editor and opens it.
     */
    private fun resumeNoteDraft() {
        val currentPaired = paired.value ?: return
        // Results are applied only while the activity is visible and this ticket is still current.
        val visibleTicket = calendarVisibility.ticket()
        run {
            val verified = askFingerprint(Server.CLINIC, "Черновик пометки")
            if (!verified) return@run
            // Only a CacheLoad.Data result gives text; any other cache outcome becomes null and
            // ends in the "missing or expired" message.
            val bytes = (lockedNoteDraft ?: (withContext(Dispatchers.IO) {
                readNoteDraftRaw(this@MainActivity)
            } as? CacheLoad.Data)?.raw)?.let { JSONObject(it) }
            // Set before the null check, so the availability flag also corrects itself when the
            // draft turned out to be gone.
            draftAvailable.value = lockedNoteDraft != null || noteDraftCache.exists()
            if (bytes == null) {
                fail("Черновик отсутствует или истёк.")
                return@run
            }
            // A draft written under another paired device is removed from memory and cache without
            // any message.
            if (bytes.getString("device") != currentPaired.deviceId) {
                lockedNoteDraft = null
                noteDraftCache.wipe()
                draftAvailable.value = false
                return@run
            }
            val loadedPatient = withContext(Dispatchers.IO) {
                loadResumeTarget(currentPaired, this@MainActivity, bytes)
            }
            // Checked after the load because the activity may have been hidden or the ticket
            // replaced while it ran.
            if (hidden || !calendarVisibility.accepts(visibleTicket)) return@run
            // The loaded card must be the draft's patient; otherwise the flow fails with
            // not_found.
            if (loadedPatient.id != bytes.getString("patient")) {
                throw ApiException("not_found")
            }
            patientCard.value = loadedPatient
            patientNotes.value = emptyList()
            patientOrigin = Screen.Home
            // Keep patient data out of screenshots and the recents preview.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
            noteLabel.value = bytes.getString("label")
            noteText.value = bytes.getString("text")
            noteMutationId = bytes.getString("mutation")
            noteAwaiting.value = bytes.getBoolean("awaiting")
            // A blank "note" id means a new note, so editingNote is null; otherwise the edited
            // note is rebuilt with the stored version and original text.
            editingNote.value = bytes.getString("note").takeIf { it.isNotBlank() }?.let {
                WorkspaceNote(
                    it,
                    noteLabel.value,
                    bytes.getInt("version"),
                    bytes.getString("original"),
                    "",
                )
            }
            screen.value = Screen.NoteEditor
            // Writes the draft again so the stored copy matches the restored editor state.
            persistNoteDraft()
        }
    }

    // Wipes a saved draft and says so.
    private fun discardSavedDraft(cache: CalendarCache, available: MutableState<Boolean>) {
        cache.wipe()
        available.value = false
        ok("Черновик удалён с телефона.")
    }

    /**
     * Wipes every in-memory and cached clinical draft (pending page, picked file, images, both
     * draft caches) and then closes the workspace.
     */
    fun clearClinicalDrafts() {
        lockedNoteDraft = null
        suspendedCapture.value = null
        savedDiscard.value = null
        pending.value?.wipe()
        pending.value = null
        pickedFile.value?.wipe()
        pickedFile.value = null
        dropImages()
        noteDraftCache.wipe()
        fileDraftCache.wipe()
        draftAvailable.value = false
        fileDraftAvailable.value = false
        closeWorkspace()
    }

    /**
     * Does nothing without a card, a paired device or non-blank text, and refuses to send when the
     * card lacks safeNoteRetry.
     */
    private fun saveNote() {
        val currentCard = patientCard.value ?: return
        if (!currentCard.safeNoteRetry) {
            fail("Сервер ещё не поддерживает безопасный повтор. Черновик остаётся на телефоне.")
            return
        }
        val currentPaired = paired.value ?: return
        val draftText = noteText.value.trim()
        if (draftText.isEmpty()) return
        val editing = editingNote.value
        val draftLabel = noteLabel.value
        // Captured before the async work and passed to sendNoteRequest, so a retry sends the same
        // mutation id.
        val retryMutation = noteMutationId
        val visibleTicket = calendarVisibility.ticket()
        run {
            val token = withContext(Dispatchers.IO) { requestSaveToken(this@MainActivity, currentPaired) }
            val previousAwaiting = noteAwaiting.value
            // Marked awaiting before the draft is persisted, so the stored draft records an
            // unconfirmed send; if persisting fails, the old flag is restored and nothing is sent.
            noteAwaiting.value = true
            if (!persistNoteDraft()) {
                noteAwaiting.value = previousAwaiting
                fail("Не удалось сохранить защищённый черновик. Пометка не отправлена.")
                return@run
            }
            val client = ApiClient(currentPaired.baseUrl, transport)
            try {
                withContext(Dispatchers.IO) {
                    sendNoteRequest(editing, client, token, currentCard, draftLabel, draftText, retryMutation)
                }
            } catch (error: ApiException) {
                // These codes are rethrown at once, leaving the awaiting flag and the draft as
                // they are.
                if (error.code in setOf("device_revoked", "device_unknown", "chief_only")) throw error
                // For transient failures the draft stays awaiting, so sending it again reuses the
                // mutation id.
                if (error.code in setOf("network", "server_error", "bad_response")) {
                    fail("Нет подтверждения сохранения. Повтор с тем же черновиком не создаст дубль.")
                    return@run
                }
                // Any other failure is final: clear the awaiting flag and keep the secure draft.
                noteAwaiting.value = false
                if (!hidden && calendarVisibility.accepts(visibleTicket)) persistNoteDraft()
                throw error
            }
            // After a confirmed save the draft is wiped even when hidden; the editor is reset only
            // if still visible and on NoteEditor.
            noteDraftCache.wipe()
            lockedNoteDraft = null
            draftAvailable.value = false
            if (hidden || !calendarVisibility.accepts(visibleTicket) || screen.value !is Screen.NoteEditor) return@run
            noteText.value = ""
            editingNote.value = null
            noteAwaiting.value = false
            screen.value = Screen.PatientCard
            ok("Пометка сохранена.")
            // The note is already saved; a failed list reload only asks to reopen the card.
            try {
                val loadedNotes = withContext(Dispatchers.IO) {
                    loadPatientNotes(client, token, currentCard)
                }
                // The reloaded list is applied only if the user is still on the patient card.
                if (!hidden && calendarVisibility.accepts(visibleTicket) && screen.value == Screen.PatientCard) {
                    patientNotes.value = loadedNotes
                }
            } catch (_: ApiException) {
                if (!hidden && calendarVisibility.accepts(visibleTicket)) {
                    ok("Пометка сохранена. Список не обновился. Откройте карточку заново.")
                }
            }
        }
    }

}
