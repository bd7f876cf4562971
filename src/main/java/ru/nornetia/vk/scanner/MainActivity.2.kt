/*
 * Keeps the app's UI state as Compose state holders and connects the main and ORD server pairings,
 * their key holders, stores and file caches. onCreate restores the chief navigation path and
 * calendar position from the saved bundle, then builds the stores and caches. It deletes stale
 * drafts, reloads both pairings and sets the Compose content. onPause and onStop record where the
 * user was, lock chief mode and move sensitive screens aside. refreshSecure recomputes FLAG_SECURE
 * from secureOn and the current screen, and it runs on every lifecycle step and every change to
 * either value.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * Pairing data for the main server; ordKeys and ordStore hold the Server.ORD pairing. All four
     * are lateinit, so touching them before onCreate assigns them throws.
     */
    internal lateinit var keys: AndroidKeys
    internal lateinit var store: AndroidStore
    internal lateinit var ordKeys: AndroidKeys
    internal lateinit var ordStore: AndroidStore
    internal lateinit var opsCache: CalendarCache
    internal lateinit var ordCache: CalendarCache
    internal lateinit var noteDraftCache: CalendarCache
    internal lateinit var fileDraftCache: CalendarCache

    /**
     * A null value means the matching server is not paired; reloadPaired sets it only when both
     * stored data and a key exist.
     */
    internal val paired: MutableState<Paired?> = mutableStateOf(null)
    internal val ordPaired: MutableState<Paired?> = mutableStateOf(null)
    internal val ordConnection: MutableState<ConnectionCheck?> = mutableStateOf(null)
    internal val vkConnection: MutableState<ConnectionCheck?> = mutableStateOf(null)
    internal val calMode: MutableState<CalMode> = mutableStateOf(CalMode.entries.first())
    internal val patientCard: MutableState<PatientCard?> = mutableStateOf(null)
    private val draftAvailable: MutableState<Boolean> = mutableStateOf(false)
    private val fileDraftAvailable: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Holds the capture screen that onPause replaced with Home, so the capture can be offered
     * again later.
     */
    internal val suspendedCapture: MutableState<Screen?> = mutableStateOf(null)
    private val selectedDocument: MutableState<PatientDocument?> = mutableStateOf(null)
    private val consultSheet: MutableState<String?> = mutableStateOf(null)
    private val documentPage: MutableIntState = mutableIntStateOf(0)
    internal val screen: MutableState<Screen> = mutableStateOf(Screen.Unpaired)
    private val status: MutableState<Status?> = mutableStateOf(null)
    private val secureOn: MutableState<Boolean> = mutableStateOf(false)
    internal val page: MutableState<Bitmap?> = mutableStateOf(null)

    internal val chiefUnlocked: MutableState<Boolean> = mutableStateOf(false)
    internal val chiefLoginError: MutableState<String?> = mutableStateOf(null)
    private val calFeed: MutableState<Feed> = mutableStateOf(Feed.entries.first())
    internal val board = DayBoard()
    internal val calendarVisibility = CalendarVisibilityGate()

    /**
     * The first entry is always HOME, because onCreate only accepts a restored list that starts
     * with HOME. onPause calls last() on this list, which needs it to be non-empty.
     */
    internal val chiefPath: SnapshotStateList<ChiefPage> = mutableStateListOf(ChiefPage.HOME)
    internal val calendarScroll = ScrollState(0)
    /**
     * This is a plain field, not Compose state, so changing it does not recompose anything;
     * onPause copies it into resumeCalendar.
     */
    internal var calendarDay: LocalDate = LocalDate.now()
    /**
     * While this is set and the screen is InSession, onPause leaves the screen as it is, so a
     * pending photo pick still reaches its session.
     */
    private var pendingPickSession: Screen.InSession? = null
    private var lockedNoteDraft: String? = null
    /**
     * Set from the saved bundle or by onPause. onSaveInstanceState writes the three calendar keys
     * only when this is non-null.
     */
    private var resumeCalendar: CalendarPosition? = null
    internal var resumeFile: ResumeFile? = null
    internal var resumeY = 0
    private var resumeCardY = 0
    internal var sheetId: String? = null
    internal var refreshCalendarOnResume = false
    internal var chiefLoginGeneration = 0
    /**
     * True between onPause/onStop and the next onStart/onResume. While it is true, refreshSecure
     * may add FLAG_SECURE but never clears it.
     */
    internal var hidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { state ->
            refreshCalendarOnResume = state.getBoolean("calendar_refresh")
            // mapNotNull drops names that match no ChiefPage, e.g. ["HOME","GONE"] restores as
            // [HOME].
            val restored = state.getStringArrayList("chief_path")
                .orEmpty()
                .mapNotNull { name -> ChiefPage.entries.firstOrNull { it.name == name } }
            if (restored.firstOrNull() == ChiefPage.HOME) {
                chiefPath.clear()
                chiefPath.addAll(restored)
            }
            val feed = Feed.entries.firstOrNull { it.name == state.getString("calendar_feed") }
            val mode = CalMode.entries.firstOrNull { it.name == state.getString("calendar_mode") }
            // The position is rebuilt only when the feed name, the mode name and the day are all
            // present and the names resolve, mirroring how onSaveInstanceState writes them
            // together.
            if (feed != null && mode != null && state.containsKey("calendar_day")) {
                resumeCalendar = CalendarPosition(
                    feed,
                    mode,
                    LocalDate.ofEpochDay(state.getLong("calendar_day")),
                )
            }
        }
        // Удаляем временные PDF просмотра, оставшиеся в кэше.
        cacheDir.listFiles { file -> file.name.startsWith("doctor-view-") && file.name.endsWith(".pdf") }
            ?.forEach { it.delete() }
        keys = AndroidKeys(this)
        store = AndroidStore(this)
        ordKeys = AndroidKeys(this, Server.ORD)
        ordStore = AndroidStore(this, Server.ORD)
        // The ORD cache uses the default cipher and age. The ops cache below gets its own key
        // alias and CalendarCache.OPS_MAX_AGE_MS.
        ordCache = CalendarCache(File(noBackupFilesDir, "ord_calendar.bin"), AndroidCacheCipher())
        opsCache = CalendarCache(
            File(noBackupFilesDir, "ops_plan.bin"),
            AndroidCacheCipher("vk_scanner_ops_cache_key"),
            CalendarCache.OPS_MAX_AGE_MS,
        )
        noteDraftCache = workCache("note_draft")
        fileDraftCache = workCache("document_draft")
        // Stale drafts expire before exists() is checked, so an expired draft is never offered as
        // available.
        noteDraftCache.expireIfOld()
        fileDraftCache.expireIfOld()
        draftAvailable.value = noteDraftCache.exists()
        fileDraftAvailable.value = fileDraftCache.exists()
        applySecure(BuildPolicy.secureScreenByDefault(false))
        reloadPaired()

        window.statusBarColor = Color.rgb(5, 13, 20)
        window.navigationBarColor = Color.rgb(5, 13, 20)
        setContent {
            OrbitaTheme { onCreateContent(this) }
        }
        // snapshotFlow emits a new pair whenever screen or secureOn changes, and each emission
        // calls refreshSecure.
        lifecycleScope.launch {
            snapshotFlow { screen.value to secureOn.value }
                .collect { refreshSecure() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("calendar_refresh", refreshCalendarOnResume)
        outState.putStringArrayList("chief_path", ArrayList(chiefPath.map(ChiefPage::name)))
        resumeCalendar?.let { calendar ->
            outState.putString("calendar_feed", calendar.feed.name)
            outState.putString("calendar_mode", calendar.mode.name)
            outState.putLong("calendar_day", calendar.selectedDay.toEpochDay())
        }
    }

    override fun onStart() {
        super.onStart()
        hidden = false
        refreshSecure()
    }

    override fun onResume() {
        super.onResume()
        hidden = false
        calendarVisibility.resume()
        refreshSecure()
    }

    override fun onPause() {
        val current = screen.value
        // The calendar position is kept only in chief mode, and only when the calendar is open or
        // a patient card or document was opened from it.
        if (chiefUnlocked.value && (
                current == Screen.Calendar ||
                    patientOrigin == Screen.Calendar && (current == Screen.PatientCard || current == Screen.Document)
                )
        ) {
            resumeCalendar = CalendarPosition(calFeed.value, calMode.value, calendarDay)
        }
        if (chiefUnlocked.value) {
            // resumeFile becomes null unless a patient card or document is showing, so a later
            // return only reopens a file the user actually had open.
            resumeFile = patientCard.value?.takeIf {
                current == Screen.Document || current == Screen.PatientCard
            }?.let {
                ResumeFile(
                    it.id,
                    selectedDocument.value?.id,
                    documentPage.intValue,
                    it.selectedOperation?.id,
                )
            }
            // When the devices page is open while on Home or Unpaired, the return point goes to
            // settings. MORE is kept as the pane, and any other pane falls back to TODAY.
            val point = if (chiefPath.last() == ChiefPage.DEVICES &&
                (current == Screen.Home || current == Screen.Unpaired)
            ) {
                ReturnPoint(if (board.pane == Pane.MORE) Pane.MORE else Pane.TODAY, settings = true)
            } else {
                ReturnPoint(board.pane, resumeCalendar)
            }
            getNavigation().save(navigationOwner(), "chief", point)
            // Scroll offsets are read here because board.clear() and lockChief() run a few lines
            // later.
            resumeY = calendarScroll.value
            resumeCardY = board.cardScroll.value
            // The sheet id survives only when a document is open together with a consult sheet.
            if (current != Screen.Document || consultSheet.value == null) sheetId = null
            board.clear()
            lockChief()
        }
        // Если сохранить черновик заметки не удалось, держим его текст в памяти.
        if (screen.value == Screen.NoteEditor && noteChanged() && !persistNoteDraft()) {
            lockedNoteDraft = noteDraftPayload()
            draftAvailable.value = lockedNoteDraft != null || noteDraftCache.exists()
        }
        hidden = true
        calendarVisibility.pause()
        // Capture screens are swapped for Home and kept in suspendedCapture. Any other screen
        // closes the workspace only when ScreenGuard.closeOnHide says so.
        if (current is Screen.Calendar) {
            closeCalendar()
        } else if (current is Screen.InSession && pendingPickSession != null) {
            // Сессия ждёт выбранные фото: экран не меняем.
        } else if (current is Screen.Shooting || current is Screen.Cropping ||
            current is Screen.Redacting || current is Screen.PickedReview ||
            current is Screen.InSession
        ) {
            suspendedCapture.value = current
            screen.value = Screen.Home
        } else if (ScreenGuard.closeOnHide(current)) {
            closeWorkspace()
        }
        super.onPause()
    }

    override fun onStop() {
        hidden = true
        lockChief()
        // Skipping this during a configuration change keeps the workspace open across rotation. A
        // real stop closes it when ScreenGuard requires.
        if (!isChangingConfigurations && ScreenGuard.closeOnHide(screen.value)) closeWorkspace()
        super.onStop()
    }

    /**
     * Raises the generation counter, drops the unlock and clears any login error; onPause and
     * onStop both call it.
     */
    private fun lockChief() {
        chiefLoginGeneration += 1
        chiefUnlocked.value = false
        chiefLoginError.value = null
    }

    /**
     * A pairing counts as valid only when stored data and a key both exist. Stored data without a
     * key is cleared and reported as key_missing. The ops cache is wiped whenever the main server
     * is unpaired.
     */
    private fun reloadPaired() {
        val saved = store.load()
        // Сопряжение считается действующим, только если есть и сохранённые данные, и ключ.
        if (saved != null && keys.hasKey()) {
            paired.value = saved
            vkConnection.value = store.loadConnectionCheck()
            screen.value = Screen.Home
            // Устаревшую копию плана удаляем и сообщаем об этом.
            if (opsCache.expireIfOld()) fail(Messages.forCode("ops_copy_expired"))
        } else {
            if (saved != null) store.clear()
            paired.value = null
            screen.value = Screen.Unpaired
            if (saved != null) fail(Messages.forCode("key_missing"))
            opsCache.wipe()
        }
        val savedOrd = ordStore.load()
        // The ORD pairing follows the same rule; an invalid one also resets the board tasks and
        // wipes the ORD cache.
        savedOrd?.takeIf { ordKeys.hasKey() }?.let {
            ordPaired.value = it
            ordConnection.value = ordStore.loadConnectionCheck()
        } ?: run {
            if (savedOrd != null) {
                ordStore.clear()
                fail(Messages.forCode("key_missing", 0, Server.ORD))
            }
            board.setTasks(null)
            ordPaired.value = null
            ordCache.wipe()
        }
    }

    private fun applySecure(on: Boolean) {
        secureOn.value = on
        refreshSecure()
    }

    internal fun refreshSecure() {
        // The flag is set whenever ScreenGuard.secureNow is true. It is cleared only while the
        // activity is visible, so it stays on while hidden.
        if (ScreenGuard.secureNow(secureOn.value, screen.value)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else if (!hidden) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Status messages share one state; the boolean marks failures, and ok and fail just replace
     * the current message.
     */
    internal fun ok(text: String) {
        status.value = Status(text, false)
    }

    internal fun fail(text: String) {
        status.value = Status(text, true)
    }

    /**
     * Read in onPause to tell whether a patient card or document was opened from the calendar.
     */
    private var patientOrigin: Screen? = null

    companion object
}
