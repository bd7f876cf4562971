/*
 * Keeps the state behind the scanner's calendar, visit list and patient workspace screens in
 * Compose state holders that the UI reads. Loads run through run(...), fetch on Dispatchers.IO,
 * then apply their results back in the coroutine only if the activity is not hidden, the
 * calendarVisibility ticket taken before the fetch is still accepted, and the expected screen is
 * still shown. closeCalendar and closeWorkspace call invalidate on that gate and reset the state
 * they own, so a load already in flight is checked against a gate that has since been invalidated.
 * closeWorkspace also wipes held content and recycles bitmaps before dropping them.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.view.WindowManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    /**
     * Opened document content; closeWorkspace calls wipe on it before clearing the reference.
     */
    private var documentContent: WorkspaceDocument? = null
    /**
     * When true, results from finished background loads are dropped instead of applied.
     */
    internal var hidden = false
    internal lateinit var opsCache: CalendarCache
    private var pendingPickSession: Screen.InSession? = null
    internal var pickedContent: WorkspaceDocument? = null
    /**
     * devices() reads last() on this list, so the list must hold at least one page when it is
     * called.
     */
    internal val chiefPath: SnapshotStateList<ChiefPage> = mutableStateListOf()
    internal val pass = PassHolder()
    internal val calMode: MutableState<CalMode> = mutableStateOf(CalMode.LIST)
    internal val board = DayBoard()
    internal val calendarScroll = ScrollState(0)
    private val visitsScroll = ScrollState(0)
    /**
     * Set by showCalendar only when the mode is not LIST and the OPS feed is selected.
     */
    private var planAnchor: LocalDate? = null
    private var patientOrigin: Screen = Screen.Home
    private val calAnchor: MutableState<LocalDate> = mutableStateOf(LocalDate.now())
    internal var calendarDay: LocalDate? = null
    internal val calView: MutableState<CalendarView?> = mutableStateOf(null)
    internal val opsView: MutableState<CalendarView?> = mutableStateOf(null)
    private val scheduleDraft: MutableState<ScheduleDraft?> = mutableStateOf(null)
    private val scheduleSaved: MutableState<Boolean> = mutableStateOf(false)
    private val calNotes: MutableState<List<String>> = mutableStateOf(emptyList())
    private val calFeed: MutableState<Feed> = mutableStateOf(Feed.MY)
    private val visitRows: MutableState<List<VisitSummary>> = mutableStateOf(emptyList())
    private val visitMore: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Offset of the next visit page to request, always taken from the last page's nextOffset and
     * reset to 0 by closeWorkspace.
     */
    internal val visitOffset: MutableIntState = mutableIntStateOf(0)
    internal val patientCard: MutableState<PatientCard?> = mutableStateOf(null)
    private val patientNotes: MutableState<List<WorkspaceNote>> = mutableStateOf(emptyList())
    private val noteText: MutableState<String> = mutableStateOf("")
    private val noteAwaiting: MutableState<Boolean> = mutableStateOf(false)
    private val confirmDraftDiscard: MutableState<Boolean> = mutableStateOf(false)
    private val confirmFileDiscard: MutableState<Screen.InSession?> = mutableStateOf(null)
    private val editingNote: MutableState<WorkspaceNote?> = mutableStateOf(null)
    private val selectedDocument: MutableState<PatientDocument?> = mutableStateOf(null)
    private val consultSheet: MutableState<String?> = mutableStateOf(null)
    private val documentBitmap: MutableState<Bitmap?> = mutableStateOf(null)
    internal val pickedFile: MutableState<WorkspacePickedFile?> = mutableStateOf(null)
    internal val pickedPreview: MutableState<Bitmap?> = mutableStateOf(null)
    internal val screen: MutableState<Screen> = mutableStateOf(Screen.Home)
    internal val paired: MutableState<Paired?> = mutableStateOf(null)
    private val status: MutableState<Status?> = mutableStateOf(null)
    internal val busy: MutableState<Boolean> = mutableStateOf(false)
    internal val calendarVisibility = CalendarVisibilityGate()
    internal val page: MutableState<Bitmap?> = mutableStateOf(null)

    /**
     * An automatic load fetches only the OPS window, and only while visible, not busy, on the
     * Calendar screen with the OPS feed selected and a pairing present. Otherwise it returns
     * without a fetch or a note. A manual load asks feedSources for the selected feed. An empty
     * source list ends the call.
     */
    private fun loadCalendar(from: LocalDate, automatic: Boolean = false) {
        val sources = if (automatic) {
            if (hidden || busy.value || screen.value != Screen.Calendar || calFeed.value != Feed.OPS) {
                return
            }
            val p = paired.value ?: return
            val s = pass.valid()
            if (s == null) {
                // Without a valid pass, an automatic refresh only posts a note and fetches
                // nothing.
                calNotes.value = listOf("\u0414\u043b\u044f \u0441\u0432\u0435\u0440\u043a\u0438 \u043f\u043b\u0430\u043d\u0430 \u0441 \u0412\u041a \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u00bb.")
                return
            }
            listOf(FeedSource(Feed.OPS, Server.CLINIC, p, { it.opsWindow(s) }, opsCache))
        } else {
            feedSources(setOf(calFeed.value))
        }
        if (sources.isEmpty()) {
            return
        }
        // The ticket and mode are captured before the coroutine starts, so the mode passed to
        // outcome is the one in force when the load began.
        val ticket = calendarVisibility.ticket()
        val mode = calMode.value
        run(sources[0].server) {
            val out = withContext(Dispatchers.IO) {
                // Sources are fetched one after another, and the results are keyed by feed.
                sources.associate { it.feed to outcome(it, from, mode, automatic) }
            }
            if (hidden || !calendarVisibility.accepts(ticket) || screen.value !is Screen.Calendar) {
                return@run
            }
            val notes = ArrayList<String>()
            for ((key, value) in out) {
                // Any feed other than MY is written to opsView.
                val state = if (key == Feed.MY) calView else opsView
                val error = value.error
                if (value.view != null) {
                    state.value = value.view
                } else if (error != null && error.code in setOf(
                        "device_revoked", "device_unknown", "chief_only", "forbidden_role", "ops_copy_expired"
                    )
                ) {
                    // The stored copy may no longer be shown.
                    state.value = null
                } else if (key == Feed.OPS && error != null) {
                    // Keep the last plan but mark it offline.
                    state.value = state.value?.let { CalendarView(it.window, true, it.saved, it.previousCopy) }
                }
                // Only the OPS feed drives the day board. Access-loss codes clear it. A fresh
                // online window covering today is accepted. Any other error drops ops and sets an
                // issue. For example, ops_copy_expired is not in the clearing set, so it nulls
                // opsView above but reaches the last branch here.
                if (key == Feed.OPS) {
                    if (error?.code in setOf("device_revoked", "device_unknown", "chief_only", "forbidden_role")) {
                        board.clear()
                    } else if (value.view != null && !value.view.offline &&
                        value.view.window.covers(CalendarLogic.today(), CalendarLogic.today())
                    ) {
                        board.accept(value.view.window)
                    } else if (error != null) {
                        board.ops = null
                        board.issue = "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u0432\u044f\u0437\u044c \u0441 \u0412\u041a"
                    }
                }
                // Every failing feed adds a note, in map order.
                if (error != null) {
                    notes.add(noteOf(key, error))
                }
            }
            // The one-shot notice after saving a schedule goes first in the notes and is shown
            // once, because the flag is cleared right after. It reports success only if the OPS
            // view came back non-null and online.
            if (scheduleSaved.value && calFeed.value == Feed.OPS) {
                val view = out[Feed.OPS]?.view
                val fresh = view != null && !view.offline
                notes.add(
                    0,
                    if (fresh) "\u0420\u0430\u0441\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u0432 \u0412\u041a."
                    else "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u0432 \u0412\u041a. \u041f\u043b\u0430\u043d \u043d\u0435 \u043e\u0431\u043d\u043e\u0432\u0438\u043b\u0441\u044f. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u00bb."
                )
                scheduleSaved.value = false
            }
            // Replaces, rather than appends to, the previous notes.
            calNotes.value = notes
        }
    }

    /**
     * Records the picked day for non-list modes, resets the scroll when the anchor or mode
     * changes, then loads only if the current feed's window misses the visible range.
     */
    private fun showCalendar(mode: CalMode, anchor: LocalDate) {
        if (mode != CalMode.LIST) {
            calendarDay = anchor
            if (calFeed.value == Feed.OPS) {
                planAnchor = anchor
            }
        }
        if (anchor != calAnchor.value || mode != calMode.value) {
            // scrollTo suspends, so it is launched rather than awaited, and the state updates
            // below do not wait for it.
            lifecycleScope.launch { calendarScroll.scrollTo(0) }
        }
        calMode.value = mode
        calAnchor.value = anchor
        val days = CalendarLogic.visibleDays(mode, anchor)
        val view = (if (calFeed.value == Feed.MY) calView else opsView).value
        // Fetch only when the loaded window doesn't cover the visible days.
        if (view == null || !view.window.covers(days.first(), days.last())) {
            // The load starts from CalendarLogic.loadFrom(mode, anchor), not from the first
            // visible day.
            loadCalendar(CalendarLogic.loadFrom(mode, anchor))
        }
    }

    /**
     * Drops the schedule draft and its saved flag along with both views, so a reopened calendar
     * must load again.
     */
    private fun closeCalendar() {
        scheduleDraft.value = null
        scheduleSaved.value = false
        calendarVisibility.invalidate()
        calView.value = null
        opsView.value = null
        calNotes.value = emptyList()
        status.value = null
        cancelScan()
    }

    /**
     * Resets every workspace field to its empty value. Held files and content are wiped before the
     * references are dropped, and bitmaps are recycled to release their pixel memory.
     */
    internal fun closeWorkspace() {
        calendarVisibility.invalidate()
        calView.value = null
        opsView.value = null
        calNotes.value = emptyList()
        patientOrigin = Screen.Home
        consultSheet.value = null
        documentContent?.wipe()
        documentContent = null
        documentBitmap.value?.recycle()
        documentBitmap.value = null
        pickedFile.value?.wipe()
        pickedFile.value = null
        pickedContent = null
        pickedPreview.value?.recycle()
        pickedPreview.value = null
        pendingPickSession = null
        selectedDocument.value = null
        patientCard.value = null
        patientNotes.value = emptyList()
        noteText.value = ""
        editingNote.value = null
        noteAwaiting.value = false
        confirmDraftDiscard.value = false
        confirmFileDiscard.value = null
        visitRows.value = emptyList()
        visitOffset.intValue = 0
        visitMore.value = false
        status.value = null
        cancelScan()
    }

    /**
     * closeWorkspace runs first and the ticket is taken after its invalidate call, so this load
     * checks its own ticket. If the fingerprint prompt fails, nothing changes and the screen stays
     * where it was.
     */
    private fun openVisits() {
        val p = paired.value ?: return
        closeWorkspace()
        val ticket = calendarVisibility.ticket()
        run {
            if (!askFingerprint(Server.CLINIC, "\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u043f\u0440\u0438\u0451\u043c\u044b")) {
                return@run
            }
            // Always requests the first page, at offset 0.
            val page = withContext(Dispatchers.IO) { visitPage(p, 0) }
            if (hidden || !calendarVisibility.accepts(ticket)) {
                return@run
            }
            visitsScroll.scrollTo(0)
            // Visit list shows patient data; keep it out of screenshots.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            visitRows.value = page.visits
            visitOffset.intValue = page.nextOffset
            visitMore.value = page.hasMore
            // The screen switches only after rows, offset and the more flag are set, so the list
            // never appears empty or half-filled.
            screen.value = Screen.VisitList
        }
    }

    /**
     * Appends the page that starts at visitOffset. For example, after 20 rows with nextOffset 20,
     * the next call requests from 20 and grows the list to 20 plus that page. The result is
     * dropped if the visit list is no longer shown.
     */
    private fun moreVisits() {
        val p = paired.value ?: return
        val ticket = calendarVisibility.ticket()
        run {
            val page = withContext(Dispatchers.IO) { visitPage(p, visitOffset.intValue) }
            if (!hidden && calendarVisibility.accepts(ticket) && screen.value is Screen.VisitList) {
                visitRows.value = visitRows.value + page.visits
                visitOffset.intValue = page.nextOffset
                visitMore.value = page.hasMore
            }
        }
    }

    /**
     * Pushes DEVICES only when it is not already on top, so repeated calls do not stack
     * duplicates.
     */
    internal fun devices() {
        if (chiefPath.last() != ChiefPage.DEVICES) {
            chiefPath.add(ChiefPage.DEVICES)
        }
    }
}
