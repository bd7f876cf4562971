/*
 * MainActivity keeps the app's UI state in Compose mutable state fields and registers
 * activity-result callbacks that feed camera permission, document picker and launched-activity
 * returns back into that state. Screen changes happen by assigning screen.value, and the picker
 * callback applies a result only if the screen it was opened from is still current. Two pairings,
 * paired and ordPaired, each have their own store, keys and pass holder. The launchers are
 * property initializers because registerForActivityResult must run before the activity is started.
 */
package ru.nornetia.vk.scanner

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Kind tag stored with drafts that sendPage saves from the camera.
 */
private const val SCAN_DRAFT_KIND_CAMERA = "CAMERA"

class MainActivity : FragmentActivity() {

    companion object {
        const val LOG_TAG = "VKScanner"
    }

    /**
     * Reading any of these lateinit fields before it is assigned throws
     * UninitializedPropertyAccessException, so they must be set before the callbacks or UI touch
     * them.
     */
    internal lateinit var store: AndroidStore
    internal lateinit var keys: AndroidKeys
    internal lateinit var ordStore: AndroidStore
    internal lateinit var ordKeys: AndroidKeys
    internal lateinit var noteDraftCache: CalendarCache
    internal lateinit var fileDraftCache: CalendarCache
    internal lateinit var ordCache: CalendarCache
    internal lateinit var opsCache: CalendarCache

    internal var chiefLoginGeneration = 0
    /**
     * The path starts with ChiefPage.HOME, and because it is an observable list, adding or
     * removing pages triggers recomposition.
     */
    internal val chiefPath = mutableStateListOf(ChiefPage.HOME)
    internal val chiefUnlocked = mutableStateOf(false)
    internal val chiefLoginError = mutableStateOf<String?>(null)
    /**
     * The two result checks are independent. RESULT_OK goes home and drops the return point saved
     * when the section covered the app, so the sign-in that follows shows Today; code 1 only
     * rewrites the saved position: a LIST position becomes MONTH through copy, and all its other
     * fields stay the same.
     */
    internal val chiefWeb = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            navigation.clear()
            goChiefHome()
        }
        // CALENDAR_SAVED: при возврате обновить календарь; открытый список заменяется месяцем.
        if (it.resultCode == ChiefWebActivity.CALENDAR_SAVED) {
            refreshCalendarOnResume = true
            val position = resumeCalendar
            if (position != null && position.mode == CalMode.LIST) {
                resumeCalendar = position.copy(mode = CalMode.MONTH)
            }
        }
    }

    /**
     * The transport is built on first access and then reused. The QaBridge transport wins when it
     * is non-null; otherwise a retrying UrlTransport is used.
     */
    internal val transport: Transport by lazy { QaBridge.transport(this) ?: UrlTransport(retry = true) }

    /**
     * Each holder reads time from elapsedRealtime, which is monotonic since boot, so wall-clock
     * changes do not affect it. Keeping two holders lets each pairing track its pass separately.
     */
    internal val pass = PassHolder { SystemClock.elapsedRealtime() }
    internal val ordPass = PassHolder { SystemClock.elapsedRealtime() }

    internal val ordPaired = mutableStateOf<Paired?>(null)
    internal val ordConnection = mutableStateOf<ConnectionCheck?>(null)
    private val checkingOrd = mutableStateOf(false)
    internal val vkConnection = mutableStateOf<ConnectionCheck?>(null)
    private val checkingVk = mutableStateOf(false)
    internal val opsFilter = mutableStateOf(OpsFilter())

    internal val calMode = mutableStateOf(CalMode.MONTH)
    internal val board = DayBoard()
    /**
     * The lazy delegate defers creating the store, which receives this activity, until first use.
     */
    internal val navigation by lazy { NavigationStore(this, "chief") }
    internal val calendarScroll = ScrollState(0)
    internal var hidden = false
    private val visitsScroll = ScrollState(0)
    /**
     * today() is evaluated once when the activity is constructed, so these anchors do not advance
     * past midnight by themselves.
     */
    private var planAnchor = CalendarLogic.today()
    private var planAnchorDay = CalendarLogic.today()
    private var patientOrigin: Screen = Screen.Home
    private val calAnchor = mutableStateOf(CalendarLogic.today())
    internal var calendarDay = CalendarLogic.today()
    internal val calView = mutableStateOf<CalendarView?>(null)
    internal val opsView = mutableStateOf<CalendarView?>(null)
    private val scheduleDraft = mutableStateOf<ScheduleDraft?>(null)
    private val scheduleSaved = mutableStateOf(false)
    private val calNotes = mutableStateOf<List<String>>(emptyList())
    private val calFeed = mutableStateOf(Feed.MY)
    internal var refreshCalendarOnResume = false
    private var resumeCalendar: CalendarPosition? = null
    private var resumeCardY = 0
    internal var sheetId: String? = null
    private val visitRows = mutableStateOf<List<VisitSummary>>(emptyList())
    private val visitMore = mutableStateOf(false)
    internal val visitOffset = mutableIntStateOf(0)
    internal val patientCard = mutableStateOf<PatientCard?>(null)
    private val patientNotes = mutableStateOf<List<WorkspaceNote>>(emptyList())
    private val noteText = mutableStateOf("")
    private val noteLabel = mutableStateOf("organization")
    /**
     * A fresh random id is generated for every activity instance.
     */
    private var noteMutationId = UUID.randomUUID().toString()
    private val noteAwaiting = mutableStateOf(false)
    private val confirmDraftDiscard = mutableStateOf(false)
    private var lockedNoteDraft: String? = null
    private val confirmFileDiscard = mutableStateOf<Screen.InSession?>(null)
    private val draftAvailable = mutableStateOf(false)
    private val fileDraftAvailable = mutableStateOf(false)
    private val savedDiscard = mutableStateOf<String?>(null)
    internal val suspendedCapture = mutableStateOf<Screen?>(null)
    private var documentContent: WorkspaceDocument? = null
    internal var pickedContent: WorkspaceDocument? = null
    internal var resumeFile: ResumeFile? = null
    internal var resumeY = 0
    private var pendingKind: ScanKind? = null
    private var pendingPickSession: Screen.InSession? = null
    private var pendingShoot: Screen.InSession? = null
    private val pageAwaiting = mutableStateOf(false)
    private val editingNote = mutableStateOf<WorkspaceNote?>(null)
    private val selectedDocument = mutableStateOf<PatientDocument?>(null)
    private val consultSheet = mutableStateOf<String?>(null)
    private val documentBitmap = mutableStateOf<Bitmap?>(null)
    private val documentPage = mutableIntStateOf(0)
    private val documentPages = mutableIntStateOf(0)
    internal val pickedFile = mutableStateOf<WorkspacePickedFile?>(null)
    internal val pickedPreview = mutableStateOf<Bitmap?>(null)
    internal val pickedPage = mutableIntStateOf(0)
    internal val pickedPages = mutableIntStateOf(0)
    internal val pickedAttempted = mutableStateOf(false)

    /**
     * The app starts on Unpaired until a pairing moves it elsewhere.
     */
    internal val screen = mutableStateOf<Screen>(Screen.Unpaired)
    internal val paired = mutableStateOf<Paired?>(null)
    private val status = mutableStateOf<Status?>(null)

    internal val busy = mutableStateOf(false)
    private val secureOn = mutableStateOf(true)
    internal val calendarVisibility = CalendarVisibilityGate()

    internal val sentCount = mutableIntStateOf(0)
    private val docType = mutableStateOf<DocType?>(null)
    private val photo = mutableStateOf<Bitmap?>(null)
    private val quad = mutableStateOf<Quad?>(null)
    private val quadAuto = mutableStateOf(false)

    internal val page = mutableStateOf<Bitmap?>(null)
    /**
     * Because this is a snapshot state list, adding or removing rects recomposes readers.
     */
    internal val rects = mutableStateListOf<PixRect>()

    private val pending = mutableStateOf<OutgoingPage?>(null)

    private val shutter = DocShutter()

    /**
     * Both pending fields are read and then cleared before branching, so a later result cannot
     * reuse a stale request. If kind and shoot are both set, kind wins. If permission is granted
     * but both are null, control still reaches the camera_denied failure.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val kind = pendingKind
        // Одно разрешение на два случая: сканирование (pendingKind) и съёмка страницы (pendingShoot).
        val shoot = pendingShoot
        pendingKind = null
        pendingShoot = null
        if (ok && kind != null) screen.value = Screen.Scanning(kind)
        else if (ok && shoot != null) {
            // Скрытое окно или уже отложенная съёмка: камеру не открываем, а откладываем.
            val resumed = Screen.Shooting(shoot)
            // Example: if hidden is true, the Shooting screen goes into suspendedCapture and the
            // visible screen is left unchanged.
            if (!hidden && suspendedCapture.value == null) screen.value = resumed else suspendedCapture.value = resumed
        } else fail(Messages.forCode("camera_denied"))
    }

    private val documentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val session = pendingPickSession
        // The field is cleared before any check, so a cancelled pick (null uri) also forgets its
        // session.
        pendingPickSession = null
        // Файл принимается, только если экран, с которого открыт выбор, всё ещё открыт.
        if (uri == null || session == null || screen.value !== session) return@registerForActivityResult
        // If no document type is selected, the pick is dropped silently.
        val type = docType.value ?: return@registerForActivityResult
        // run starts pickDocument as a task; a pick made while another task runs is dropped.
        run {
            pickDocument(type, session, uri)
        }
    }

    /**
     * joinToString writes a missing id as the text "null". For example, deviceId "a" with no
     * ordPaired gives "a|null", and with both missing it gives "null|null".
     */
    private fun navigationOwner(): String =
        listOf(paired.value?.deviceId, ordPaired.value?.deviceId).joinToString("|")

    /*
     * Keeps the app's UI state as Compose state holders and connects the main and ORD server pairings,
     * their key holders, stores and file caches. onCreate restores the chief navigation path and
     * calendar position from the saved bundle, then builds the stores and caches. It deletes stale
     * drafts, reloads both pairings and sets the Compose content. onPause and onStop record where the
     * user was, lock chief mode and move sensitive screens aside. refreshSecure recomputes FLAG_SECURE
     * from secureOn and the current screen, and it runs on every lifecycle step and every change to
     * either value.
     */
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
        ordCache = CalendarCache(File(noBackupFilesDir, CalendarCache.FILE_NAME), AndroidCacheCipher())
        opsCache = CalendarCache(
            File(noBackupFilesDir, CalendarCache.OPS_FILE_NAME),
            AndroidCacheCipher(AndroidCacheCipher.OPS_ALIAS),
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
            OrbitaTheme { Content() }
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
                ReturnPoint(if (board.pane == Pane.MORE) Pane.MORE else Pane.TODAY, devices = true)
            } else {
                ReturnPoint(board.pane, resumeCalendar)
            }
            navigation.save(navigationOwner(), "chief", point)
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
        } ?: kotlin.run {
            if (savedOrd != null) {
                ordStore.clear()
                fail(Messages.forCode("key_missing", 0, Server.ORD))
            }
            board.tasks = null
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

    /*
     * Holds the screen's observable state and starts its background work: pairing with the clinic and
     * ORD servers, QR scanning, chief sign-in and ORD connection checks. Every task goes
     * through run, which refuses to start while busy is true and launches the block on lifecycleScope
     * through runBlock. Scanning first makes sure camera permission is granted, then switches screen,
     * and a scanned code is routed by its kind. Sign-in and ORD checks both guard against stale
     * results: sign-in by comparing chiefLoginGeneration, checks by comparing the current ordPaired.
     * The lateinit caches and store must be assigned before feedSources or recordOrdCheck run.
     */
    /**
     * Checks fingerprint capability, then opens the admin session on the server of the saved chief
     * position and writes the navigation state back.
     */
    internal fun signInAsChief() {
        val biometric = BiometricManager.from(this)
        // Any answer other than BIOMETRIC_SUCCESS, such as no enrolled fingerprint, stores the
        // message and stops the sign-in before any task starts.
        chiefLoginError.value = if (
            biometric.canAuthenticate(Authenticators.BIOMETRIC_STRONG)
            != BiometricManager.BIOMETRIC_SUCCESS
        ) {
            "Для входа настройте отпечаток пальца в настройках Android."
        } else {
            null
        }
        if (chiefLoginError.value != null) return

        // Captured before the task starts; if a role reset bumps the counter meanwhile, the late
        // result is dropped.
        val generation = chiefLoginGeneration
        val savedSession = navigation.read(navigationOwner(), "chief")
        val selectedPosition = savedSession?.calendar
        // A saved position uses its feed's server, e.g. Feed.MY maps to Server.ORD; with no saved
        // session the sign-in goes to Server.CLINIC.
        val server = selectedPosition?.let { serverOf(it.feed) } ?: Server.CLINIC
        run(server) {
            signInAsChief(selectedPosition, server, generation, savedSession)
        }
    }

    /** Запрашивает отпечаток пальца перед входом на [server]; заголовок по умолчанию зависит от сервера. */
    internal suspend fun askFingerprint(
        server: Server = Server.CLINIC,
        title: String? = null,
    ): Boolean = withContext(Dispatchers.Main) {
        // Runs on the main thread because BiometricPrompt must be created and shown there. Success
        // resumes with true and any error resumes with false, including the Cancel button, which
        // BiometricPrompt reports as an error. The isActive check stops a second resume after
        // cancellation or an earlier result.
        suspendCancellableCoroutine { continuation ->
            val resolvedTitle = title ?: if (server == Server.ORD) {
                "Вход в Ординаторскую"
            } else {
                "Вход в ВК"
            }
            BiometricPrompt(
                this@MainActivity,
                ContextCompat.getMainExecutor(this@MainActivity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (continuation.isActive) continuation.resume(true)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (continuation.isActive) continuation.resume(false)
                    }
                },
            ).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(resolvedTitle)
                    .setSubtitle("Приложите палец")
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Отмена")
                    .build(),
            )
        }
    }

    /** Получает токен ВК в фоновом потоке. */
    internal suspend fun accessToken(p: Paired): String =
        withContext(Dispatchers.IO) { AccessTokenRequest(p, this@MainActivity)() }

    /**
     * With fresh set, the stored pass is cleared first, so AccessTokenRequest cannot reuse it.
     * ordToken instead passes the flag on to OrdTokenSession.
     */
    internal suspend fun vkToken(p: Paired, fresh: Boolean): String {
        if (fresh) pass.clear()
        return accessToken(p)
    }

    /** Источники подключённых лент из [include]: сначала [Feed.MY], затем [Feed.OPS]. */
    private fun feedSources(include: Set<Feed> = Feed.entries.toSet()): List<FeedSource> = listOfNotNull(
        ordPaired.value
            ?.takeIf { Feed.MY in include }
            ?.let { access ->
                FeedSource(
                    Feed.MY,
                    Server.ORD,
                    access,
                    { ordToken(access, it) },
                    ordCache,
                )
            },
        paired.value
            ?.takeIf { Feed.OPS in include }
            ?.let { access ->
                FeedSource(
                    Feed.OPS,
                    Server.CLINIC,
                    access,
                    { vkToken(access, it) },
                    opsCache,
                )
            },
    )

    /** Сервер, который обслуживает ленту. */
    internal fun serverOf(feed: Feed): Server = if (feed == Feed.MY) Server.ORD else Server.CLINIC

    /**
     * Prefixes the server-specific message with the feed title, giving text like "<title>:
     * <message>".
     */
    private fun noteOf(feed: Feed, e: ApiException): String = "${feed.title}: ${Messages.forException(e, serverOf(feed))}"

    /** Получает токен Ординаторской в фоновом потоке. */
    internal suspend fun ordToken(p: Paired, fresh: Boolean): String =
        withContext(Dispatchers.IO) { OrdTokenSession(fresh, this@MainActivity, p)() }

    /**
     * A call made while another task is running is dropped silently, not queued. Because the job
     * runs on lifecycleScope, it is cancelled when the activity is destroyed.
     */
    private fun run(server: Server = Server.CLINIC, block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        status.value = null
        lifecycleScope.launch { runBlock(block, server, this@MainActivity) }
    }

    private fun startScan(kind: ScanKind) {
        status.value = null
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            screen.value = Screen.Scanning(kind)
        } else {
            // Remembered so the permission callback knows which scan to open.
            pendingKind = kind
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Leaves the scanner for Home if the clinic is paired, and for Unpaired otherwise.
     */
    private fun cancelScan() {
        screen.value = if (paired.value != null) Screen.Home else Screen.Unpaired
    }

    /**
     * The scanner is closed before the code is handled. ORD pairing runs against Server.ORD;
     * every other kind goes through run with its default Server.CLINIC.
     */
    private fun onQr(text: String, kind: ScanKind) {
        cancelScan()
        if (kind == ScanKind.PAIR_ORD) {
            connectOrd(text)
            return
        }
        run { handleQr(text, kind) }
    }

    /** Подключает Ординаторскую по отсканированному QR. */
    private fun connectOrd(text: String) {
        run(Server.ORD) { ConnectOrdFlow(text, this@MainActivity)() }
    }

    /**
     * Проверяет связь с Ординаторской и записывает результат.
     *
     * Ошибка сети записывается как «нет ответа», прочие ошибки — как неудачная
     * проверка; отменённый отпечаток пальца не записывается.
     */
    internal suspend fun checkOrd(p: Paired) {
        // Callers reach it through run, as recheckOrd does, so an exception rethrown here is
        // handled by runBlock.
        checkingOrd.value = true
        try {
            withContext(Dispatchers.IO) {
                CheckOrdRequest(p, this@MainActivity)()
            }
            recordOrdCheck(p, ConnectionResult.REACHABLE)
        } catch (e: ApiException) {
            // A cancelled fingerprint leaves the last recorded check unchanged but is still
            // rethrown.
            if (e.code != "fingerprint_cancelled") {
                recordOrdCheck(
                    p,
                    if (e.code == "network") {
                        ConnectionResult.NO_RESPONSE
                    } else {
                        ConnectionResult.CHECK_FAILED
                    },
                )
            }
            throw e
        } finally {
            checkingOrd.value = false
        }
    }

    /** Записывает результат, только если подключение Ординаторской не сменилось. */
    private fun recordOrdCheck(p: Paired, result: ConnectionResult) {
        // Drops the result if the ORD pairing was replaced or cleared while the check was
        // running.
        if (ordPaired.value != p) return
        val checkedAt = System.currentTimeMillis()
        // Example: with a lastSuccessAt of 1000, a failed check at 5000 keeps 1000, while a
        // successful check at 5000 sets it to 5000.
        val lastSuccess = if (result == ConnectionResult.REACHABLE) {
            checkedAt
        } else {
            ordConnection.value?.lastSuccessAt
        }
        val check = ConnectionCheck(
            result = result,
            checkedAt = checkedAt,
            lastSuccessAt = lastSuccess,
        )
        ordConnection.value = check
        // Persisted as well, so the last check is kept by ordStore and not only in memory.
        ordStore.saveConnectionCheck(check)
    }

    private fun recheckOrd() {
        // Does nothing when no ORD is paired.
        val access = ordPaired.value ?: return
        run(Server.ORD) { checkOrd(access) }
    }

    /*
     * MainActivity keeps the Compose state for the paired devices, the connection check and the
     * calendar screen, and runs each opening of the calendar through a fingerprint prompt before
     * loading it. Before any async step the code takes a ticket from calendarVisibility, and
     * afterwards it checks that ticket and the hidden flag again, so a result that arrives after the
     * calendar was closed is dropped. An opening goes openCalendar, then loadOpenedCalendar, then
     * either showOpenedCalendar with a cached view or openFreshPlan, which shows the cached plan and
     * then replaces it with a fresh load.
     */
    private fun recheckVk() {
        // With no paired device there is nothing to ping, so no check runs and checkingVk stays
        // unchanged.
        val p = paired.value ?: return
        run(Server.CLINIC) {
            checkingVk.value = true
            try {
                withContext(Dispatchers.IO) { VkRecheckPlan(p, this@MainActivity)() }
                recordVkCheck(p, ConnectionResult.REACHABLE)
            } catch (e: ApiException) {
                // A cancelled fingerprint prompt leaves the stored check as it was; "network" is
                // recorded as NO_RESPONSE and any other code as CHECK_FAILED.
                if (e.code != "fingerprint_cancelled") {
                    recordVkCheck(p, when (e.code) {
                        "network" -> ConnectionResult.NO_RESPONSE
                        else -> ConnectionResult.CHECK_FAILED
                    })
                }
                // The error is still thrown after it is recorded, so it leaves this block, and the
                // finally clause always clears checkingVk.
                throw e
            } finally {
                checkingVk.value = false
            }
        }
    }

    private fun recordVkCheck(p: Paired, result: ConnectionResult) {
        // The ping runs off the main thread, so the pairing may have changed meanwhile; a result
        // for an old pairing is dropped.
        if (paired.value != p) return
        val now = System.currentTimeMillis()
        // Only a REACHABLE result moves lastSuccessAt to now; a failure at time T keeps the
        // earlier success time, or null if there was none.
        val lastSuccess = if (result == ConnectionResult.REACHABLE) now else vkConnection.value?.lastSuccessAt
        val summary = ConnectionCheck(result, now, lastSuccess)
        vkConnection.value = summary
        store.saveConnectionCheck(summary)
    }

    private fun forgetOrd() {
        val p = ordPaired.value ?: return
        run(Server.ORD) {
            forgetOrd(p)
        }
    }

    private fun openCalendar(feed: Feed) {
        resumeCalendar = null
        val open = CalendarLogic.today()
        if (feed == Feed.OPS) {
            // The plan anchor is reset to today only on the first OPS opening of a new day; later
            // openings that day reuse the stored anchor.
            if (open != planAnchorDay) {
                planAnchorDay = open
                planAnchor = open
            }
        }
        val anchor = if (feed == Feed.OPS) planAnchor else open
        val server = serverOf(feed)
        val openTicket = calendarVisibility.ticket()

        run(server) {
            val granted = askFingerprint(server, feed.title)
            if (!granted) return@run
            // The ticket was taken before the prompt, so if the calendar was hidden or reopened
            // while the user answered, this opening stops.
            if (hidden || !calendarVisibility.accepts(openTicket)) return@run
            loadOpenedCalendar(CalendarPosition(feed, CalMode.MONTH, anchor))
        }
    }

    /** Restores the calendar at [position] and shows its view, or sends the
     * user to the device list when the feed has no source. */
    internal suspend fun loadOpenedCalendar(position: CalendarPosition) {
        val feed = position.feed
        // A fresh ticket is taken because this method can also be called directly with a restored
        // position.
        val openTicket = calendarVisibility.ticket()
        val anchor = position.anchor(CalendarLogic.today())
        calFeed.value = feed
        calMode.value = position.mode
        calAnchor.value = anchor
        calendarDay = position.selectedDay
        // The scroll reset runs in its own coroutine so the load does not wait for it.
        lifecycleScope.launch { calendarScroll.scrollTo(0) }

        val sources = feedSources(setOf(feed))
        // singleOrNull gives null for both zero and several sources, and either case sends the
        // user to the device list.
        val source = sources.singleOrNull()
        if (source == null) {
            resumeCalendar = null
            // The check stops DEVICES from being pushed twice when it is already the top page.
            if (chiefPath.last() != ChiefPage.DEVICES) chiefPath.add(ChiefPage.DEVICES)
            return
        }

        if (feed == Feed.OPS) {
            openFreshPlan(source, openTicket)
            return
        }

        val cached = withContext(Dispatchers.IO) {
            openedCalendarView(source, feed, position, anchor)
        }
        showOpenedCalendar(feed, cached, openTicket)
    }

    private fun showOpenedCalendar(
        feed: Feed, cached: CalendarView?, openTicket: Long,
    ): Boolean {
        // Returns false with no state changed; openFreshPlan relies on this to skip the fresh
        // load.
        if (hidden || !chiefUnlocked.value ||
            !calendarVisibility.accepts(openTicket)) return false
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Only the view for the opened feed gets the result; the other is set to null.
        calView.value = cached.takeIf { feed == Feed.MY }
        opsView.value = cached.takeIf { feed == Feed.OPS }
        calNotes.value = emptyList()
        resumeCalendar = null
        // Only an online MY view clears the pending refresh; an offline or missing view leaves it
        // set.
        if (feed == Feed.MY && cached?.offline == false) refreshCalendarOnResume = false
        screen.value = Screen.Calendar
        return true
    }

    // Shows the cached plan first, then replaces it with a fresh load.
    private suspend fun openFreshPlan(source: FeedSource, openTicket: Long) {
        val cached = withContext(Dispatchers.IO) {
            source.cachedPlan()
        }
        if (!showOpenedCalendar(Feed.OPS, cached, openTicket)) return
        val mode = calMode.value
        val anchor = calAnchor.value
        val load = CalendarLogic.loadFrom(mode, anchor)
        val outcome = withContext(Dispatchers.IO) {
            loadFreshPlan(source, load, mode)
        }
        // The fresh load can outlast the screen, so the ticket, the hidden flag and the current
        // screen are checked again.
        if (hidden || !calendarVisibility.accepts(openTicket) ||
            screen.value != Screen.Calendar) return
        outcome.view?.let { fresh ->
            opsView.value = fresh
            // The board takes only an online window that includes today.
            if (!fresh.offline && fresh.window.covers(CalendarLogic.today(), CalendarLogic.today())) {
                board.accept(fresh.window)
            }
        }
        // These codes mean the device or role lost access, so the plan, the board and the clinical
        // drafts are cleared.
        if (outcome.error?.code in setOf(
                "device_revoked", "device_unknown", "chief_only", "forbidden_role")) {
            opsView.value = null
            board.clear()
            clearClinicalDrafts()
        }
        calNotes.value = listOfNotNull(outcome.error?.let { noteOf(Feed.OPS, it) })
    }

    /*
     * Keeps the state behind the scanner's calendar, visit list and patient workspace screens in
     * Compose state holders that the UI reads. Loads run through run(...), fetch on Dispatchers.IO,
     * then apply their results back in the coroutine only if the activity is not hidden, the
     * calendarVisibility ticket taken before the fetch is still accepted, and the expected screen is
     * still shown. closeCalendar and closeWorkspace call invalidate on that gate and reset the state
     * they own, so a load already in flight is checked against a gate that has since been invalidated.
     * closeWorkspace also wipes held content and recycles bitmaps before dropping them.
     */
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
            val passToken = pass.valid()
            if (passToken == null) {
                // Without a valid pass, an automatic refresh only posts a note and fetches
                // nothing.
                calNotes.value = listOf("\u0414\u043b\u044f \u0441\u0432\u0435\u0440\u043a\u0438 \u043f\u043b\u0430\u043d\u0430 \u0441 \u0412\u041a \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u00bb.")
                return
            }
            listOf(FeedSource(Feed.OPS, Server.CLINIC, p, { _ -> passToken }, opsCache))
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
                loadCalendarAll(sources, from, mode, automatic)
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
            val page = withContext(Dispatchers.IO) { recentVisitPage(p) }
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
            val page = withContext(Dispatchers.IO) { nextRecentVisitsPage(p) }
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

    /*
     * Loads clinic data for a paired device into shared Compose state and a day board. refreshToday
     * fetches today's calendar and profile for the main pairing, then the ORD task count through its
     * own credential group; fetchChiefDirectory pages the organization's people; fromDay opens a
     * patient card. Each network call runs on the IO dispatcher. Each caller captures
     * chiefLoginGeneration first and applies the result only if the activity is not hidden and that
     * counter is unchanged, so late responses are dropped.
     */
    /**
     * Reloads today's plan and the ORD task count.
     *
     * [automatic] is a lifecycle re-entry (resume): it re-checks only
     * what is already unlocked. An explicit refresh ([automatic] = false)
     * goes to the server for every paired group.
     */
    suspend fun refreshToday(automatic: Boolean = false) {
        val generation = chiefLoginGeneration
        val today = CalendarLogic.today()

        // With no main pairing the clinic block is skipped, but the ORD block below still runs.
        paired.value?.let { p ->
            when {
                // Nothing unlocked on a lifecycle event: leave a hint
                // instead of fetching.
                automatic && pass.valid() == null -> {
                    board.ops = null
                    board.issue = "Для сверки плана нажмите «Обновить»"
                }
                else -> try {
                    val w = withContext(Dispatchers.IO) {
                        // The second argument is true only for an explicit refresh.
                        val vk = vkToken(p, !automatic)
                        val api = ApiClient(p.baseUrl, transport)
                        // One call brings the plan and the display name, so if it fails neither
                        // is updated.
                        api.daySnapshot(vk, today)
                    }
                    if (hidden || generation != chiefLoginGeneration) return
                    board.accept(w.first)
                    board.displayName = w.second.optString("display_name")
                    val notices = w.second.optJSONArray("notices")
                    if (notices != null) board.schedule(notices)
                } catch (e: Exception) {
                    if (hidden || generation != chiefLoginGeneration) return
                    // The staleness check comes before the rethrow, so a cancelled call for an
                    // outdated generation returns quietly instead of propagating.
                    if (e is CancellationException) throw e
                    // These four codes clear the whole board; any other failure blanks only ops
                    // and keeps the rest of what was shown.
                    if (e is ApiException && e.code in setOf(
                            "device_revoked", "device_unknown", "chief_only", "forbidden_role"
                        )
                    ) {
                        // Access is gone: drop everything the chief board showed.
                        board.clear()
                    } else {
                        board.ops = null
                    }
                    board.issue = Messages.forException(e, Server.CLINIC)
                    // Clearing the pass makes the next automatic refresh see valid() == null and
                    // show the hint instead of fetching.
                    if (e is ApiException && e.code == "token_invalid") pass.clear()
                }
            }
        }

        // The ORD block has its own credential group.
        if (hidden || generation != chiefLoginGeneration) return
        val ord = ordPaired.value ?: return
        // On an automatic re-entry with a locked ORD pass, the count is blanked and marked failed
        // without a request.
        if (automatic && ordPass.valid() == null) {
            board.ordFailed = true; board.tasks = null; return
        }
        try {
            val data = withContext(Dispatchers.IO) {
                val token = ordToken(ord, !automatic)
                CalendarLogic.parse(ApiClient(ord.baseUrl, transport).calendarRaw(token, today, 1, Feed.MY))
            }
            if (!hidden && generation == chiefLoginGeneration) {
                // The count covers only events dated today, so a calendar with 3 such events shows
                // 3.
                board.tasks = CalendarLogic.eventsOn(data, today).size
                // Uses the current time when the response carries no generated stamp.
                board.ordChecked = data.generated ?: Instant.now()
                board.ordFailed = false
            }
        } catch (e: Exception) {
            if (!hidden && generation == chiefLoginGeneration) {
                board.tasks = null
                board.ordFailed = true
                if (e is ApiException && e.code == "token_invalid") ordPass.clear()
            }
        }
    }

    /**
     * The chief's whole organization: "show all" is an empty query at server
     * offset 0.
     *
     * The multi-clinic server can answer 404/405 when the newer directory route
     * is absent. Only those statuses fall back to the assembly of the old route;
     * a network failure, timeout, 5xx, or another HTTP response is reported to
     * the chief instead of silently flattening branches.
     */
    fun findChief(q: String = "", offset: Int = 0) {
        run { fetchChiefDirectory(q, offset) }
    }

    suspend fun fetchChiefDirectory(q: String, offset: Int) {
        // Without a pairing it calls devices() and fetches nothing.
        val p = paired.value ?: return devices()
        val generation = chiefLoginGeneration
        board.pane = Pane.DIRECTORY
        // A FRESH look starts clean; "show more" keeps what is shown.
        if (offset == 0) board.result = null
        val (page, partial) = withContext(Dispatchers.IO) {
            val vk = vkToken(p, false)
            val api = ApiClient(p.baseUrl, transport)
            try {
                api.directory(vk, q, offset) to false
            } catch (e: ApiException) {
                // Only 404 and 405 reach the fallback; every other ApiException propagates to the
                // caller.
                if (e.status != 404 && e.status != 405) throw e
                // The server predates the directory endpoint (404/405
                // only): assemble people from the recent visits, one row
                // per patient. Any other answer is an error.
                val flat = api.recentVisits(vk).visits
                    .distinctBy { it.patientId }
                    .map { PersonRow(it.patientId, it.name, it.birth) }
                // Matches name case-insensitively, birth as a plain substring, and id as a
                // case-insensitive prefix; an empty q keeps every row, and q = "12" matches birth
                // "1990-12-01".
                val filtered = flat.filter {
                    it.name.contains(q, ignoreCase = true) ||
                        it.birth.contains(q) ||
                        it.id.startsWith(q, ignoreCase = true)
                }
                // The fallback page is built with false as its second argument, and the pair's
                // true marks the result as partial.
                DirectoryPage(filtered, false) to true
            }
        }
        // The pane check drops the page if the chief has switched away from the directory
        // meanwhile.
        if (hidden || generation != chiefLoginGeneration || board.pane != Pane.DIRECTORY) return
        board.partial = partial
        board.term = q
        // For offset > 0 rows are appended: 20 shown plus a 20-row page gives 40.
        board.result = page.copy(
            rows = if (offset == 0) page.rows
                   else (board.result?.rows ?: emptyList()) + page.rows
        )
    }

    /**
     * Loads the patient and their notes together, then switches to the card screen; op is passed
     * to the patient request and docs is stored on the board.
     */
    private fun fromDay(id: String, op: Boolean = false, docs: Boolean = false) {
        val p = paired.value ?: return devices()
        val generation = chiefLoginGeneration
        run {
            val (info, notes) = withContext(Dispatchers.IO) { cardWithNotes(p, op, id) }
            if (!hidden && generation == chiefLoginGeneration) {
                board.docs = docs
                // A new ScrollState opens each card at the top rather than at the previous card's
                // position.
                board.cardScroll = ScrollState(0)
                patientOrigin = Screen.Home
                patientCard.value = info
                board.record(info)
                patientNotes.value = notes
                screen.value = Screen.PatientCard
            }
        }
    }

    /*
     * Restores a saved patient view, opens patients from the visit list or calendar, and runs the note
     * editor with an encrypted one-day draft. Screens are switched by writing the Compose
     * `MutableState` fields, which hold the shared state. Asynchronous loads are applied only if the
     * activity is still visible and a login generation or calendar ticket captured beforehand is still
     * current. Closing the editor runs `noteChanged`, then `persistNoteDraft`, then
     * `noteDraftPayload`, and finally the draft cache, so an unsaved note is either stored or the user
     * must confirm discarding it.
     */
    /** Restores a saved patient card and, when asked, reopens one of its visit sheets or documents. */
    suspend fun restorePatient(
        file: ResumeFile,
        sheet: String?
    ) {
        // Without a pairing the restore silently does nothing.
        val pairing = paired.value ?: return
        val activationGeneration = chiefLoginGeneration
        val api = ApiClient(pairing.baseUrl, transport)
        val token = vkToken(pairing, false)
        val (card, notes) = withContext(Dispatchers.IO) {
            RestorePatientLoader(file, api, token)()
        }
        // The result is discarded if the activity was hidden or the login generation changed while
        // loading.
        if (hidden || activationGeneration != chiefLoginGeneration) return
        board.cardScroll = ScrollState(resumeCardY)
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
            val document = withContext(Dispatchers.IO) { RestorePatientSheet(api, token, card, sheet)() }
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
        val ticket = calendarVisibility.ticket()
        run {
            val loaded = withContext(Dispatchers.IO) {
                patientWithNotes(pairing, patientId)
            }
            // The result is shown only while the visit list is still on screen, so a load that
            // finishes after navigation changes nothing.
            if (!hidden && calendarVisibility.accepts(ticket) && screen.value is Screen.VisitList) {
                board.cardScroll = ScrollState(0)
                board.docs = false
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
        val ticket = calendarVisibility.ticket()
        run {
            val loaded = withContext(Dispatchers.IO) {
                operationPatientWithNotes(pairing, opId)
            }
            if (!hidden && calendarVisibility.accepts(ticket) && screen.value == Screen.Calendar) {
                // FLAG_SECURE is set on the window before the patient card from the calendar is
                // shown.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
                board.cardScroll = ScrollState(0)
                board.docs = false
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
        board.docs = false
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

    /*
     * Holds the patient-card and note-editor state as Compose state and runs two note flows: resuming
     * a saved note draft after a fingerprint check, and saving a note so that a retry does not create
     * a duplicate. Both flows take a visibility ticket before their IO work and apply results only
     * while the activity is not hidden and the ticket is still accepted. The editor fields (label,
     * text, mutation id, awaiting flag, edited note) are filled from the draft JSON and written back
     * through persistNoteDraft, so the copy on the phone follows the editor. clearClinicalDrafts
     * resets all of this at once.
     */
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
            val draft = (lockedNoteDraft ?: (withContext(Dispatchers.IO) {
                resumeNoteDraftRaw(this@MainActivity)
            } as? CacheLoad.Data)?.raw)?.let { JSONObject(it) }
            // Set before the null check, so the availability flag also corrects itself when the
            // draft turned out to be gone.
            draftAvailable.value = lockedNoteDraft != null || noteDraftCache.exists()
            if (draft == null) {
                fail("Черновик отсутствует или истёк.")
                return@run
            }
            // A draft written under another paired device is removed from memory and cache without
            // any message.
            if (draft.getString("device") != currentPaired.deviceId) {
                lockedNoteDraft = null
                noteDraftCache.wipe()
                draftAvailable.value = false
                return@run
            }
            val loadedPatient = withContext(Dispatchers.IO) {
                resumeNoteDraftTarget(currentPaired, this@MainActivity, draft)
            }
            // Checked after the load because the activity may have been hidden or the ticket
            // replaced while it ran.
            if (hidden || !calendarVisibility.accepts(visibleTicket)) return@run
            // The loaded card must be the draft's patient; otherwise the flow fails with
            // not_found.
            if (loadedPatient.id != draft.getString("patient")) {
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
            noteLabel.value = draft.getString("label")
            noteText.value = draft.getString("text")
            noteMutationId = draft.getString("mutation")
            noteAwaiting.value = draft.getBoolean("awaiting")
            // A blank "note" id means a new note, so editingNote is null; otherwise the edited
            // note is rebuilt with the stored version and original text.
            editingNote.value = draft.getString("note").takeIf { it.isNotBlank() }?.let {
                WorkspaceNote(
                    it,
                    noteLabel.value,
                    draft.getInt("version"),
                    draft.getString("original"),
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
        // Captured before the async work and passed to SaveNoteRequest, so a retry sends the same
        // mutation id.
        val retryMutation = noteMutationId
        val visibleTicket = calendarVisibility.ticket()
        run {
            val token = withContext(Dispatchers.IO) { FetchVkToken(this@MainActivity, currentPaired)() }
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
                    SaveNoteRequest(editing, client, token, currentCard, draftLabel, draftText, retryMutation)()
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
                    LoadPatientNotes(client, token, currentCard)()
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

    /*
     * Runs a document-scanning screen whose UI reads the Compose state fields held here: the patient
     * card and its notes, the current Screen, the picked file with its preview, and the encrypted file
     * draft. A picked document goes from documentPicker to pickDocument, and savePickedDraft hands
     * it to saveFileDraft. saveFileDraft encodes the draft off the main thread, stores it in
     * fileDraftCache and keeps fileDraftAvailable in step with the cache. discardPicked undoes all of
     * this. Async results are applied only while the activity is not hidden.
     */
    private fun deleteNote(note: WorkspaceNote) {
        val card = patientCard.value ?: return
        val p = paired.value ?: return
        // The ticket is taken before the IO call, so a later change in the gate makes the returned
        // list stale and it is ignored.
        val ticket = calendarVisibility.ticket()
        run {
            val list = withContext(Dispatchers.IO) { DeleteNoteFetch(p, this@MainActivity, card, note)() }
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
        val card = patientCard.value ?: return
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
            attachId = "",
            checkCode = "",
            patientId = card.id,
            patientName = card.name,
            patientBirth = card.birth,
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
        encode: () -> String,
    ): Boolean {
        val p = paired.value ?: return false
        // Falls back to an empty id when there is no card or no selected operation.
        val operationId = patientCard.value?.selectedOperation?.id.orEmpty()
        val draft = withContext(Dispatchers.IO) {
            saveFileDraftEncoded(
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
        var result = withContext(Dispatchers.IO) { fileDraftCache.save(draft) }
        // If the activity is hidden, no prompt is shown; the result stays NeedsFingerprint and the
        // function returns false.
        if (result == CryptResult.NeedsFingerprint && !hidden) {
            val verified = askFingerprint(
                Server.CLINIC,
                "Защитить документ",
            )
            if (verified) {
                // A declined fingerprint leaves the earlier result, so false is returned.
                result = withContext(Dispatchers.IO) { fileDraftCache.save(draft) }
            }
        }
        // Availability follows what the cache holds, whatever the result of this save was.
        fileDraftAvailable.value = fileDraftCache.exists()
        return result is CryptResult.Done
    }

    /**
     * The encoded body is read only when saveFileDraftEncoded calls the lambda, on the IO dispatcher.
     */
    internal suspend fun savePickedDraft(s: Screen.InSession, file: WorkspacePickedFile, awaiting: Boolean): Boolean = saveFileDraft(
        s,
        file.docType,
        file.page,
        file.clientFileId,
        file.mime,
        file.kind,
        awaiting,
    ) { file.encodedDraft() }

    /*
     * Holds the Compose state for the current screen, the paired device, the chosen patient and the
     * document being sent, and restores a saved draft either as a pending camera page or as a picked
     * file under review. Each asynchronous block takes a ticket from calendarVisibility before its
     * work starts. After every suspension it checks hidden and accepts(ticket) again and drops the
     * result if the activity is hidden or the ticket is no longer accepted. On those early exits,
     * discarded bitmaps are recycled and decoded draft buffers are wiped or zeroed.
     */
    /**
     * Возобновляет сохранённый черновик документа после проверки отпечатка.
     */
    private fun resumeDocumentDraft() {
        val device = paired.value ?: return
        // The ticket is taken before the fingerprint prompt, so a gate change during the prompt
        // makes the whole restore stale.
        val ticket = calendarVisibility.ticket()
        run {
            if (!askFingerprint(Server.CLINIC, "Черновик документа")) return@run
            if (hidden || !calendarVisibility.accepts(ticket)) return@run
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
            val draft = (withContext(Dispatchers.IO) { resumeDocumentDraftData(this@MainActivity) } as? CacheLoad.Data)?.raw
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
                    resumeDocumentDraftTarget(device, this@MainActivity, draft, it)
                }
            }
            if (hidden || !calendarVisibility.accepts(ticket)) return@run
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
            val bytes = withContext(Dispatchers.Default) { ResumeDocumentBytes(draft)() }
            // A stale restore zeroes the decoded bytes before leaving.
            if (hidden || !calendarVisibility.accepts(ticket)) {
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
            if (restoredKind == SCAN_DRAFT_KIND_CAMERA) {
                pending.value = OutgoingPage(
                    bytes, restoredType, restoredIndex, restoredClient,
                )
                pageAwaiting.value = restoredAwaiting
                screen.value = verifiedScreen
                return@run
            }
            val restoredFile = WorkspacePickedFile(
                bytes = bytes, mime = draft.getString("mime"), kind = restoredKind,
                docType = restoredType, page = restoredIndex,
                clientFileId = restoredClient,
            )
            // If rendering or loading the preview fails, the file bytes are wiped before the
            // exception is rethrown.
            val opened = try {
                restoredFile.render(cacheDir)
            } catch (e: Exception) {
                restoredFile.wipe()
                throw e
            }
            val (restoredPreview, restoredTotal) = try {
                withContext(Dispatchers.IO) { ResumeDocumentPage(opened)() }
            } catch (e: Exception) {
                restoredFile.wipe()
                throw e
            }
            if (hidden || !calendarVisibility.accepts(ticket)) {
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
        val ticket = calendarVisibility.ticket()
        run {
            val (bitmap, total) = withContext(Dispatchers.IO) {
                PickedPageLoader(pdf, index)()
            }
            // The page is also dropped if the user has left PickedReview in the meantime.
            if (hidden || !calendarVisibility.accepts(ticket) ||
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

    /*
     * Fetches a patient's consult sheet or documents from the paired server, renders document pages to
     * bitmaps, uploads a picked file, and switches the Compose screen state to match. Each fetch or
     * render runs on Dispatchers.IO. Its result is applied only if calendarVisibility still accepts
     * the ticket taken before it started, the activity is not hidden and the expected screen is still
     * showing. Otherwise the result is released and the visible state stays as it was. An opened
     * document stays in documentContent and documentBitmap until backFromDocument wipes it and returns
     * to the patient card.
     */
    /**
     * Does nothing unless a picked file, a pairing and a patient id are all present.
     */
    private fun sendPicked(session: Screen.InSession) {
        val file = pickedFile.value ?: return
        val pairing = paired.value ?: return
        val patientId = session.patientId ?: return
        run {
            val token = accessToken(pairing)
            // The draft is stored before the upload starts; nothing is sent without it.
            if (!savePickedDraft(session, file, true)) {
                fail("Черновик не удалось сохранить. Файл не отправлен.")
                return@run
            }
            // Set before the upload, so the attempt is recorded even if PickedFileUpload throws.
            pickedAttempted.value = true
            withContext(Dispatchers.IO) {
                PickedFileUpload(file, pairing, this@MainActivity, token, patientId)()
            }
            // If the user is still on the review screen, discardPicked clears it and success is
            // reported. Otherwise the state is cleared by hand below. Both paths store the file's
            // page value in sentCount.
            if (!hidden && screen.value is Screen.PickedReview) {
                sentCount.intValue = file.page
                discardPicked(session, trustedSelection = true)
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
        val pairing = paired.value ?: return
        val card = patientCard.value ?: return
        // The ticket is taken before the download. If the gate changes during the download,
        // accepts(ticket) turns false and the sheet is not shown.
        val ticket = calendarVisibility.ticket()
        run {
            val bytes = withContext(Dispatchers.IO) {
                consultSheetBytes(pairing, card, visit)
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
        val pairing = paired.value ?: return
        val card = patientCard.value ?: return
        val ticket = calendarVisibility.ticket()
        val bytes = withContext(Dispatchers.IO) { FreshDocumentBytesLoader(pairing, this@MainActivity, card, doc)() }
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
            withContext(Dispatchers.IO) { DocumentPageLoader(fresh, index)() }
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
                DocumentPageLoader(document, index)()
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

    /*
     * Runs a document-scanning session: the user picks a document type, takes a photo once camera
     * permission is granted, adjusts the detected page outline, gets a flattened page, may rotate it,
     * and sends it as a JPEG. All screen and image state lives in Compose state holders that these
     * methods read and replace. The screen value has to follow the order Shooting, Cropping,
     * Redacting, because each step returns early unless the previous one left its image in place. An
     * encoded page is saved as a draft before it is kept in pending and uploaded, and finishing the
     * session wipes every held image, file and draft.
     */
    private fun sendTestPage(s: Screen.InSession) {
        val p = paired.value ?: return
        run {
            val token = accessToken(p)
            // The page number is sentCount + 1, and the counter moves only after TestPageUpload
            // returns, so a post that throws leaves it unchanged.
            val n = sentCount.intValue + 1
            withContext(Dispatchers.IO) { TestPageUpload(p, this@MainActivity, token, s, n)() }
            sentCount.intValue = n
            ok("Пробная страница $n принята сервером.")
        }
    }

    // Without confirmation, an unsent page or picked file is first offered for discarding.
    private fun finishSession(s: Screen.InSession, confirmed: Boolean = false) {
        // Ignored while another operation is running.
        if (busy.value) return
        // For example, with pending set and confirmed false, the session goes into
        // confirmFileDiscard and nothing is cleared; only a call with confirmed = true goes on.
        if (!confirmed && (pending.value != null || pickedFile.value != null)) {
            confirmFileDiscard.value = s
            return
        }
        // The pairing, operation id and visibility ticket are read before cleanup, so closeSession
        // still gets them.
        val p = paired.value
        val operationId = patientCard.value?.selectedOperation?.id
        val ticket = calendarVisibility.ticket()
        dropImages()
        // Held bytes are wiped before the references are dropped, so the data is not merely left
        // unreferenced.
        pending.value?.wipe()
        pending.value = null
        pickedFile.value?.wipe()
        pickedFile.value = null
        pickedContent = null
        // Recycled to free the preview's pixel memory at once.
        pickedPreview.value?.recycle()
        pickedPreview.value = null
        fileDraftCache.wipe()
        fileDraftAvailable.value = false
        pageAwaiting.value = false
        run { FinishSessionTask(p, s, this@MainActivity, ticket, operationId)() }
    }

    private fun dropImages() {
        photo.value = null
        quad.value = null
        page.value = null
        rects.clear()
    }

    private fun startShooting(s: Screen.InSession) {
        status.value = null
        if (docType.value == null) {
            fail(Messages.forCode("doc_type_needed"))
            return
        }
        // No new shot is taken while an unsent page exists; it has to be retried or discarded
        // first.
        if (pending.value != null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            screen.value = Screen.Shooting(s)
        } else {
            pendingShoot = s
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun backToSession(s: Screen.InSession) {
        dropImages(); screen.value = s
    }

    private fun retake(s: Screen.InSession) {
        dropImages(); status.value = null; screen.value = Screen.Shooting(s)
    }

    private fun onPhoto(bs: ByteArray, rot: Int, s: Screen.InSession) {
        // A photo that arrives while busy, or after leaving the Shooting screen, is ignored, and
        // its bytes are zeroed first.
        if (busy.value || screen.value !is Screen.Shooting) {
            bs.fill(0); return
        }
        run {
            val bmp = withContext(Dispatchers.Default) { PageImage.decodeCamera(bs, rot) }
            val found = withContext(Dispatchers.Default) { PageImage.findSheet(bmp) }
            // quadAuto records whether an outline was detected; without one, a default quad sized
            // to the bitmap is used, so Cropping always has a quad.
            photo.value = bmp; quadAuto.value = (found != null)
            quad.value = found ?: bmp.width.toFloat().let { w -> bmp.height.toFloat().let { h -> Quad(Pt(0f, 0f), Pt(w, 0f), Pt(w, h), Pt(0f, h)) } }
            screen.value = Screen.Cropping(s)
        }
    }

    private fun straighten(s: Screen.InSession) {
        val bmp = photo.value ?: return; val q = quad.value ?: return
        run {
            val out = withContext(Dispatchers.Default) { PageImage.straighten(bmp, q) }
            // Once the page is warped, the source photo and outline are released, and old rects
            // are cleared because they belonged to the earlier image.
            photo.value = null; quad.value = null; rects.clear()
            page.value = out
            screen.value = Screen.Redacting(s)
        }
    }

    private fun rotatePage() {
        val bmp = page.value ?: return
        run {
            val rotated = withContext(Dispatchers.Default) {
                // Rotates the page a quarter turn and swaps its sides, so 1000×1400 becomes
                // 1400×1000; that is why rects are cleared afterwards.
                Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(90f) }, true)
            }
            page.value = rotated
            rects.clear()
        }
    }

    private fun sendPage(s: Screen.InSession) {
        val bmp = page.value ?: return
        run {
            val type = docType.value ?: throw ApiException("doc_type_needed")
            val bs = withContext(Dispatchers.Default) { PageJpegEncoder(bmp, this@MainActivity)() }
            // The page is numbered sentCount + 1 here without moving the counter.
            val outgoing = OutgoingPage(bs, type, sentCount.intValue + 1)
            // The draft is written before any upload, so the page stays stored if sending fails.
            val saved = saveFileDraft(
                s = s,
                type = type,
                page = outgoing.page,
                id = outgoing.clientFileId,
                mime = "image/jpeg",
                kind = SCAN_DRAFT_KIND_CAMERA,
                awaiting = false,
            ) { outgoing.encodedDraft() }
            // If the draft was not saved, the page is wiped and never uploaded.
            if (!saved) {
                outgoing.wipe()
                fail("Черновик не удалось сохранить. Страница не отправлена.")
                return@run
            }
            pending.value = outgoing
            pageAwaiting.value = false
            // If the activity is hidden or the user has left the Redacting screen, the page stays
            // in pending, the session goes to suspendedCapture and the upload is skipped.
            if (hidden || screen.value !is Screen.Redacting) {
                suspendedCapture.value = s
                dropImages()
                return@run
            }
            backToSession(s)
            upload(s, outgoing)
        }
    }

    /**
     * Sends the same OutgoingPage again, so its clientFileId and page number stay the same.
     */
    private fun retryPending(s: Screen.InSession) {
        val outgoing = pending.value ?: return
        run { upload(s, outgoing) }
    }

    private fun discardPending() {
        pending.value?.wipe()
        pending.value = null
        // The stored draft is wiped together with the page in memory, so nothing of the page is
        // left to restore.
        fileDraftCache.wipe()
        fileDraftAvailable.value = false
        pageAwaiting.value = false
        ok("Неотправленная страница стёрта с телефона.")
    }

    /*
     * Holds observable Compose state for a paired scanning session and uploads captured pages. In
     * upload, a page needs a pairing, is stored as a Base64 draft of its JPEG, and is then sent off
     * the main thread. After that, the pending page, draft cache and awaiting flag are reset. The
     * lateinit draft cache must be assigned before any upload. forget drops the current pairing, and
     * openAppSettings opens this app's system details screen.
     */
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
            SCAN_DRAFT_KIND_CAMERA,
            true,
        ) { Base64.encodeToString(page.originalBytes, Base64.NO_WRAP) }
        if (!saved) {
            fail("Не удалось сохранить защищённый черновик. Страница не отправлена.")
            return
        }
        pageAwaiting.value = true
        withContext(Dispatchers.IO) {
            uploadSend(p, s, page, token)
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
            ForgetTask(localOnly, this@MainActivity, p)()
        }
    }

    private fun openAppSettings() {
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            )
        )
    }

    /*
     * MainActivity draws its main screen from Compose state held in state fields, so every read
     * inside MainMenu recomposes when that state changes. MainMenu decides what to show in a fixed
     * order: a held capture first, then the board's pane while the chief path is at HOME, and
     * otherwise the chief menu for the last page on the path. Handlers change only state, such as
     * board.pane, chiefPath or status, or start work through run, openCalendar and startScan. Every
     * field must be assigned before MainMenu first composes, or reading it throws
     * UninitializedPropertyAccessException.
     */
    @Composable
    private fun MainMenu() {
        // A pending capture shows its draft actions in place of the menu.
        val held = suspendedCapture.value
        // An early return here means no pane or chief-menu content is composed at all.
        if (held != null) {
            OrbLabel("Документы и сканер")
            DraftActions()
            return
        }
        // Pane content appears only at the HOME page; deeper chief pages go straight to ChiefMenu
        // below.
        if (chiefPath.last() == ChiefPage.HOME) {
            // Captured at composition, so the Back handler uses the value from the latest
            // recomposition.
            val working = busy.value
            val goHome: () -> Unit = { board.pane = Pane.TODAY }
            // Back returns to Today, but not while work is running.
            BackHandler(board.pane != Pane.TODAY) {
                if (!working) board.pane = Pane.TODAY
            }
            when (board.pane) {
                Pane.TODAY -> {
                    // Once a minute: refresh while a pass is valid, otherwise
                    // mark a plan older than two minutes as stale.
                    LaunchedEffect(chiefUnlocked.value) {
                        // The loop ends only when the effect is cancelled, either by leaving the
                        // Today branch or by a change in chiefUnlocked.
                        while (true) {
                            delay(60_000)
                            // busy is read fresh on each pass here, not from the captured working
                            // value.
                            if (!busy.value && (pass.valid() != null || ordPass.valid() != null)) {
                                run(Server.CLINIC) { refreshToday(automatic = true) }
                            } else if (board.checked
                                    ?.isBefore(Instant.now().minusSeconds(120)) == true
                            ) {
                                // The shown plan is going stale —
                                // say so instead of presenting it as current.
                                board.ops = null; board.tasks = null
                                board.issue = "Обновите сведения за сегодня"
                            }
                        }
                    }
                    // source is "Начальник" alone when displayName is blank, otherwise "name ·
                    // Начальник". Both connection entries are always non-null, so both are joined
                    // with three spaces.
                    TodayPanel(
                        board = board,
                        user = listOf(board.displayName, "Начальник")
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        linked = listOfNotNull(
                            if (paired.value != null) "ВК · привязан"
                            else "Подключить ВК",
                            if (ordPaired.value != null) "Ординаторская · привязана"
                            else "Подключить Ординаторскую",
                        ).joinToString("   "),
                        busy = working,
                        active = paired.value != null,
                        full = true,
                        compact = true,
                        refresh = {
                            run(Server.CLINIC) { refreshToday() }
                        },
                        plan = { openCalendar(Feed.OPS) },
                        jobs = { openCalendar(Feed.MY) },
                        search = { findChief() },
                        open = { id -> fromDay(id) },
                        operation = { op, docs -> fromDay(op.opId, true, docs) },
                        more = { board.pane = Pane.MORE },
                        access = { board.pane = Pane.ACCESS },
                        // The linked-accounts line opens the connections page.
                        connections = { devices() },
                        documents = if (paired.value != null) ({ board.pane = Pane.INBOX }) else null,
                    )
                    // The return keeps ChiefMenu from being composed below the Today panel.
                    DraftActions()
                    return
                }
                Pane.DIRECTORY -> {
                    // Searches and "more" go through findChief, which runs the directory fetch at the
                    // given offset.
                    DirectoryPanel(
                        board = board,
                        busy = working,
                        find = { query, offset -> findChief(query, offset) },
                        open = { id -> fromDay(id) },
                        back = { board.pane = Pane.TODAY },
                    )
                    OrbQuiet("Полная картотека ВК", {
                        openChiefWeb(WebSection.REGISTRY)
                    })
                    return
                }
                Pane.INBOX -> {
                    val chief = paired.value
                    if (chief != null) {
                        // One ApiClient per pairing address, not per composition.
                        val inboxClient = remember(chief.baseUrl) {
                            ApiClient(chief.baseUrl, transport)
                        }
                        IncomingDocuments(
                            chiefName = "Начальник",
                            token = suspend { vkToken(chief, false) },
                            client = inboxClient,
                            back = goHome,
                            onCreateVisit = { patientId -> fromDay(patientId) },
                            onPlanDuty = { day ->
                                planAnchorDay = CalendarLogic.today()
                                planAnchor = day
                                openCalendar(Feed.OPS)
                            },
                        )
                    } else {
                        // Shown when the inbox pane is active but no pairing exists.
                        OrbGhost("Подключить ВК", { findChief() })
                    }
                    return
                }
                Pane.ACCESS -> {
                    // Every key of accessTitles is passed as both granted and locked.
                    AccessPanel(
                        user = "Начальник",
                        allowed = accessTitles.keys,
                        vkAllowed = accessTitles.keys,
                        scope = "Полный доступ",
                        back = goHome,
                    )
                    return
                }
                Pane.CHANGES -> {
                    Changes(
                        board = board,
                        { day ->
                            planAnchorDay = CalendarLogic.today()
                            planAnchor = day
                            openCalendar(Feed.OPS)
                        },
                        { board.pane = Pane.ACCESS },
                        back = goHome,
                    )
                    return
                }
                Pane.DIAG -> {
                    Diagnostics(
                        state = SyncHealth.label("ВК", board.checked, board.issue.isNotBlank()),
                        back = goHome,
                    )
                    return
                }
                else -> {
                    OrbQuiet("‹ Сегодня", goHome)
                    OrbGhost("Мой доступ", {
                        board.pane = Pane.ACCESS
                    }, Modifier.fillMaxWidth())
                    OrbGhost("Изменить права доступа в ВК", {
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://clinic.example/staff/permissions"),
                                ),
                            )
                        } catch (_: ActivityNotFoundException) {
                            fail("Откройте ВК в браузере компьютера.")
                        }
                    }, Modifier.fillMaxWidth())
                    OrbHint("В браузере потребуется вход начальника. Мобильный сеанс не передаётся.")
                    OrbGhost("Версия и диагностика", {
                        board.pane = Pane.DIAG
                    }, Modifier.fillMaxWidth())
                    // The board is cleared before lockChief runs, so its data is gone by the time
                    // locking happens.
                    OrbQuiet("Заблокировать", {
                        board.clear()
                        lockChief()
                    })
                }
            }
        }
        // debug and demo are always passed as false; the other fields mirror the current state
        // values.
        val chiefState = HomeState(
            vk = paired.value,
            ord = ordPaired.value,
            ordConnection = ordConnection.value,
            busy = busy.value,
            debug = false,
            secureOn = secureOn.value,
            demo = false,
            checkingOrd = checkingOrd.value,
            vkConnection = vkConnection.value,
            checkingVk = checkingVk.value,
        )
        val chiefActions = HomeActions(
            openCalendar = { openCalendar(Feed.MY) },
            openOps = { openCalendar(Feed.OPS) },
            openVisits = { openVisits() },
            attach = {
                // A document draft must be finished before a new file is attached.
                if (fileDraftAvailable.value) {
                    fail("Сначала завершите черновик документа.")
                } else {
                    startScan(ScanKind.ATTACH)
                }
            },
            pairVk = { startScan(ScanKind.PAIR) },
            forgetVk = { forget(false) },
            forgetVkLocal = { forget(true) },
            pairOrd = { startScan(ScanKind.PAIR_ORD) },
            checkOrd = { recheckOrd() },
            forgetOrd = { forgetOrd() },
            manualQr = { text, kind -> onQr(text, kind) },
            setSecure = { want -> applySecure(want) },
            checkVk = { recheckVk() },
        )
        // back pops the chief path, home resets it, and extra renders DraftActions inside the menu.
        ChiefMenu(
            page = chiefPath.last(),
            state = chiefState,
            actions = chiefActions,
            // Navigation to another chief-menu page clears any stale status.
            enter = { status.value = null; chiefPath.add(it) },
            openWeb = { section -> openChiefWeb(section) },
            back = { backChief() },
            extra = { DraftActions() },
            home = { goChiefHome() },
        )
    }

    /*
     * Holds one activity whose Compose-observed fields drive a chief navigation stack, a
     * document-attachment session screen and draft recovery. Every field built with mutableStateOf or
     * mutableIntStateOf recomposes the composables that read it, so DraftActions and SessionScreen
     * redraw as busy, pending, docType or the draft flags change. chiefPath works as a stack of
     * ChiefPage entries: backChief pops it, goChiefHome resets it to HOME, and openChiefWeb may push
     * DEVICES. openChiefWeb picks the paired slot for the section's server before launching anything.
     * Most buttons are disabled while busy is true, so a new action cannot start over a running one.
     */
    /**
     * With only HOME on the stack nothing is removed and only the status is cleared.
     */
    fun backChief() {
        if (chiefPath.size > 1) chiefPath.removeAt(chiefPath.lastIndex)
        status.value = null
    }

    /**
     * Resets the board pane and any remembered calendar position before closing the current screen
     * and rebuilding the stack as just HOME.
     */
    fun goChiefHome() {
        board.pane = Pane.TODAY
        resumeCalendar = null
        // The calendar closes through closeCalendar and the three workspace screens through
        // closeWorkspace; any other screen is left as it is.
        when (screen.value) {
            Screen.Calendar -> closeCalendar()
            Screen.VisitList,
            Screen.PatientCard,
            Screen.Document -> closeWorkspace()
            else -> Unit
        }
        chiefPath.clear()
        chiefPath.add(ChiefPage.HOME)
        status.value = null
    }

    private fun openChiefWeb(
        section: WebSection,
        calendarDay: LocalDate? = null
    ) {
        // ORD sections use ordPaired, every other server uses paired.
        val slot = if (section.server == Server.ORD) ordPaired.value else paired.value
        val pairing = slot
            ?: kotlin.run {
                // Avoids pushing DEVICES twice: a path of HOME then DEVICES stays unchanged and
                // only the failure message is raised.
                if (chiefPath.last() != ChiefPage.DEVICES) {
                    chiefPath.add(ChiefPage.DEVICES)
                }
                fail(
                    "Для этого раздела подключите " +
                        "${section.server.title} по QR."
                )
                // Leaves openChiefWeb without launching the web section.
                return
            }
        // Билет видимости берётся до запуска фоновой работы.
        val ticket = calendarVisibility.ticket()
        run(section.server) {
            openChiefWebTicket(section, pairing, ticket, calendarDay)
        }
    }

    @Composable
    private fun DraftActions() {
        // Restoring the note is disabled while a document capture is suspended, so a note and a
        // document are never resumed together.
        if (draftAvailable.value) {
            OrbPrimary(
                "Восстановить пометку",
                { resumeNoteDraft() },
                Modifier.fillMaxWidth(),
                enabled = !busy.value &&
                    suspendedCapture.value == null
            )
            OrbGhost(
                "Удалить черновик пометки",
                { savedDiscard.value = "note" },
                enabled = !busy.value
            )
        }
        // The document buttons show for a saved file draft or for an in-memory suspended capture.
        if (fileDraftAvailable.value || suspendedCapture.value != null) {
            OrbPrimary(
                "Продолжить документ",
                { resumeDocumentDraft() },
                Modifier.fillMaxWidth(),
                enabled = !busy.value
            )
            OrbGhost(
                "Удалить черновик документа",
                { savedDiscard.value = "file" },
                enabled = !busy.value
            )
        }
    }

    @Composable
    private fun SessionScreen(session: Screen.InSession) {
        OrbLabel("Сеанс прикрепления")
        OrbCard {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Column {
                    Text(session.patientName, color = orbOnSurface, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    // Empty parts are dropped before joining, so with only one value it appears
                    // alone without the dot separator, and with both empty meta is empty and no
                    // line is drawn.
                    val meta = listOf(session.checkCode, session.patientBirth).filter { it.isNotEmpty() }.joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = orbOnSurfaceDim, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
                }
                StatRow("Отправлено на сервер", sentCount)
            }
        }

        if (pending.value != null) {
            OrbBanner(
                if (pageAwaiting.value) "Нет подтверждения от сервера"
                else "Страница ещё не отправлена",
                tone = OrbTone.WARN
            )
            OrbPrimary(
                if (pageAwaiting.value) "Отправить ещё раз"
                else "Отправить страницу",
                { retryPending(session) },
                Modifier.fillMaxWidth(), enabled = !busy.value
            )
            OrbGhost(
                "Стереть эту страницу",
                { confirmFileDiscard.value = session },
                Modifier.fillMaxWidth(),
                !busy.value,
                true
            )
        }

        OrbLabel("Какой это документ?")
        // Two types per row; with five types the rows hold 2, 2 and 1, and the last row gets a
        // weighted Spacer so its single pill keeps half the width.
        DocType.entries.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { t ->
                    OrbPill(t.title, selected = docType.value == t, onClick = { docType.value = t })
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The label counts the next page, so after 3 pages sent it offers page 4.
        OrbPrimary(
            if (docType.value == null) "Выберите вид документа" else "Снять страницу ${sentCount.intValue + 1}",
            { startShooting(session) },
            Modifier.fillMaxWidth(), enabled = !busy.value && pending.value == null && docType.value != null
        )

        // Выбор файла доступен только в сеансе с пациентом.
        if (session.patientId != null) {
            OrbGhost(
                "Выбрать JPEG, PNG или PDF",
                { pickDocument(session) },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && pending.value == null && docType.value != null
            )
        }

        // Finishing stays possible with a pending page; only busy blocks it.
        OrbGhost("Завершить", { finishSession(session) }, Modifier.fillMaxWidth(), enabled = !busy.value)
    }

    /**
     * The root of the activity's content: the screen that screen.value names, drawn by the
     * composable written for it, with the status line and the dialogs whose state the activity
     * holds. System Back takes each screen's own back action, and is ignored while busy.
     */
    @Composable
    internal fun Root() {
        val current = screen.value
        val working = busy.value
        BackHandler(current != Screen.Home && current != Screen.Unpaired || chiefPath.size > 1) {
            if (working) return@BackHandler
            when (current) {
                Screen.Home, Screen.Unpaired -> backChief()
                is Screen.Scanning -> cancelScan()
                is Screen.InSession -> finishSession(current)
                is Screen.Shooting -> backToSession(current.session)
                is Screen.Cropping -> retake(current.session)
                is Screen.Redacting -> retake(current.session)
                is Screen.PickedReview -> discardPicked(current.session)
                Screen.VisitList -> closeWorkspace()
                Screen.PatientCard -> backFromPatient()
                Screen.Document -> backFromDocument()
                Screen.NoteEditor -> closeNoteEditor()
                Screen.Calendar -> closeCalendar()
            }
        }
        Box(Modifier.fillMaxSize().background(Orb.bg)) {
            when (current) {
                is Screen.Scanning -> ScanningScreen(current.kind)
                is Screen.Shooting -> ShootingScreen(current.session)
                else -> Column(
                    Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    status.value?.let { StatusCard(it) }
                    RootScreen(current, working)
                }
            }
        }
        confirmFileDiscard.value?.let { s ->
            ConfirmDiscard(
                "Стереть документ?",
                "Несохранённая страница или файл будут стёрты с телефона.",
                onCancel = { confirmFileDiscard.value = null },
                onDiscard = {
                    confirmFileDiscard.value = null
                    when (screen.value) {
                        is Screen.PickedReview -> discardPicked(s, trustedSelection = true)
                        else -> if (pending.value != null) discardPending() else finishSession(s, confirmed = true)
                    }
                },
            )
        }
        if (confirmDraftDiscard.value) {
            ConfirmDiscard(
                "Удалить черновик пометки?",
                "Текст пометки не сохранён.",
                onCancel = { confirmDraftDiscard.value = false },
                onDiscard = { confirmDraftDiscard.value = false; closeNoteEditor(discard = true) },
            )
        }
        savedDiscard.value?.let { kind ->
            ConfirmDiscard(
                if (kind == "note") "Удалить черновик пометки?" else "Удалить черновик документа?",
                "Черновик будет стёрт с телефона.",
                onCancel = { savedDiscard.value = null },
                onDiscard = {
                    savedDiscard.value = null
                    if (kind == "note") discardSavedDraft(noteDraftCache, draftAvailable)
                    else discardSavedDraft(fileDraftCache, fileDraftAvailable)
                },
            )
        }
        scheduleDraft.value?.let { d ->
            ScheduleEditor(
                d,
                send = { body -> sendSchedule(vkToken(checkNotNull(paired.value), false), body) },
                close = { scheduleDraft.value = null },
                saved = { day ->
                    scheduleDraft.value = null
                    scheduleSaved.value = true
                    showCalendar(calMode.value, day)
                    loadCalendar(CalendarLogic.loadFrom(calMode.value, calAnchor.value))
                },
                denied = { scheduleDraft.value = null },
            )
        }
    }

    /** The screen's own composable for the screens drawn in the root's column. */
    @Composable
    private fun ColumnScope.RootScreen(current: Screen, working: Boolean) {
        when (current) {
            Screen.Home, Screen.Unpaired -> Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (chiefUnlocked.value) {
                    MainMenu()
                } else {
                    ChiefEntry(busy = working, signIn = { signInAsChief() })
                    chiefLoginError.value?.let { OrbBanner(it, OrbTone.ERR) }
                    DraftActions()
                }
            }
            is Screen.InSession -> Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { SessionScreen(current) }
            is Screen.Cropping -> {
                val bmp = photo.value
                val q = quad.value
                if (bmp != null && q != null) CropScreen(
                    bmp, q, { quad.value = it }, { straighten(current.session) },
                    { retake(current.session) }, working, auto = quadAuto.value,
                )
            }
            is Screen.Redacting -> page.value?.let { bmp ->
                RedactScreen(
                    bmp, rects, { rects.add(it) }, { rects.removeLastOrNull() }, { rotatePage() },
                    { retake(current.session) }, { sendPage(current.session) }, working,
                )
            }
            is Screen.PickedReview -> PickedReviewScreen(
                current.session.patientName, current.session.patientBirth, pickedPreview.value,
                pickedPage.intValue, pickedPages.intValue, noConfirmation = pickedAttempted.value,
                busy = working,
                onPrev = { showPickedPage(pickedPage.intValue - 1) },
                onNext = { showPickedPage(pickedPage.intValue + 1) },
                onSend = { sendPicked(current.session) },
                onBack = { discardPicked(current.session) },
            )
            Screen.VisitList -> VisitListScreen(
                visitRows.value, working, visitMore.value, onOpen = { openPatient(it) },
                onMore = { moreVisits() }, onBack = { closeWorkspace() }, state = visitsScroll,
                onChief = { goChiefHome() },
            )
            Screen.PatientCard -> patientCard.value?.let { card ->
                PatientCardScreen(
                    card, patientNotes.value, working,
                    onDocument = { openPatientDocument(it) },
                    onAddNote = { editNote() },
                    onEditNote = { editNote(it) },
                    onDeleteNote = { deleteNote(it) },
                    onDirectDocument = { startDirectDocument() },
                    onBack = { backFromPatient() },
                    onConsultSheet = { openConsultSheet(it) },
                    onChief = { goChiefHome() },
                    state = board.cardScroll,
                )
            }
            Screen.Document -> {
                val html = consultSheet.value
                val doc = selectedDocument.value
                if (html != null) ConsultSheetScreen(html, { backFromDocument() }, { goChiefHome() })
                else if (doc != null) PatientDocumentScreen(
                    doc, documentBitmap.value, documentPage.intValue, documentPages.intValue,
                    onPrev = { showDocumentPage(documentPage.intValue - 1) },
                    onNext = { showDocumentPage(documentPage.intValue + 1) },
                    onBack = { backFromDocument() },
                    onChief = { goChiefHome() },
                )
            }
            Screen.NoteEditor -> WorkspaceNoteEditorScreen(
                noteText.value, noteLabel.value, editingNote.value != null, working,
                onText = { noteText.value = it }, onLabel = { noteLabel.value = it },
                onSave = { saveNote() }, onBack = { closeNoteEditor() },
                serverPending = noteAwaiting.value,
            )
            Screen.Calendar -> {
                val view = calView.value
                val ops = opsView.value
                CalendarScreen(
                    state = CalScreenState(
                        calMode.value, calAnchor.value, CalendarLogic.today(), view?.window,
                        view?.offline == true, view?.saved == true, working,
                        ops = ops?.window, opsOffline = ops?.offline == true,
                        opsSaved = ops?.saved ?: true, hasOps = calFeed.value == Feed.OPS,
                        notes = calNotes.value,
                        previousCopy = view?.previousCopy ?: PreviousCopy.Unavailable,
                        opsPreviousCopy = ops?.previousCopy ?: PreviousCopy.Unavailable,
                        opsFilter = opsFilter.value,
                        editSchedule = { scheduleDraft.value = ScheduleDraft(it) },
                    ),
                    onMode = { showCalendar(it, calAnchor.value) },
                    onPrev = { showCalendar(calMode.value, CalendarLogic.step(calMode.value, calAnchor.value, false)) },
                    onNext = { showCalendar(calMode.value, CalendarLogic.step(calMode.value, calAnchor.value, true)) },
                    onToday = { showCalendar(calMode.value, CalendarLogic.today()) },
                    onDay = { showCalendar(calMode.value, it) },
                    onRefresh = { loadCalendar(CalendarLogic.loadFrom(calMode.value, calAnchor.value)) },
                    onBack = { closeCalendar() },
                    onOperation = { openOperationPatient(it) },
                    scroll = calendarScroll,
                    onHome = { goChiefHome() },
                    onAddEvent = { openChiefWeb(WebSection.CALENDAR, calendarDay) },
                    onOpsFilter = { opsFilter.value = it },
                    prepare = { op, cards -> checkNotNull(PreparationRequest(vkToken(checkNotNull(paired.value), false)).run(op, cards)) },
                )
            }
            is Screen.Scanning, is Screen.Shooting -> Unit
        }
    }

    /*
     * Shows the document-capture screen: a full-screen camera preview with hint cards on top and
     * "Cancel" and "Shoot" buttons at the bottom. Pressing shoot clears the status and asks the shared
     * shutter for a photo. The photo bytes and rotation then go to onPhoto, and any error goes to
     * fail. Both calls run on the UI thread. The Compose state fields docType, busy, status and
     * sentCount drive what the overlays show, so changing them redraws the screen.
     */
    @Composable
    private fun Overlay(text: String) {
        // The card is a full-width, almost opaque surface with a rounded border, so its text stays
        // readable over the camera frame.
        Text(
            text,
            fontSize = 15.sp,
            lineHeight = 21.sp,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Orb.RM))
                .background(Orb.surface.copy(alpha = 0.92f))
                .border(1.dp, Orb.line, RoundedCornerShape(Orb.RM))
                .padding(14.dp),
        )
    }

    /** Съёмка: камера, подсказка поверх кадра, кнопки «Отмена» и «Снять». */
    @Composable
    private fun ShootingScreen(session: Screen.InSession) {
        // Box stacks its children, so the camera fills the background and the column is drawn over
        // it.
        Box(Modifier.fillMaxSize()) {
            DocCameraView(
                lifecycleOwner = this@MainActivity,
                shutter = shutter,
                modifier = Modifier.fillMaxSize(),
            )
            // SpaceBetween pushes the hints to the top and the buttons to the bottom, and
            // navigationBarsPadding keeps the buttons clear of the system bar.
            Column(
                modifier = Modifier.fillMaxSize()
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The page number is one past the count already sent, so with two pages sent
                    // the hint shows page 3.
                    val page = sentCount.intValue + 1
                    Overlay(
                        "Страница $page · ${docType.value?.title ?: ""}\n" +
                            "Лист целиком в кадре, телефон ровно над ним, свет без бликов.",
                    )
                    // The card appears only while a status is set, and pressing shoot clears it.
                    status.value?.let { StatusCard(it) }
                    if (busy.value) Overlay("Обрабатываю снимок…")
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OrbGhost("Отмена", modifier = Modifier.weight(1f),
                        selected = true,
                        onClick = { backToSession(session) })
                    OrbPrimary("Снять", modifier = Modifier.weight(1f),
                        enabled = !busy.value,
                        onClick = {
                            status.value = null
                            shutter.take(
                                onPhoto = { bs, rot ->
                                    runOnUiThread {
                                        onPhoto(bs, rot, session)
                                    }
                                },
                                onError = {
                                    runOnUiThread {
                                        // Any error detail from the shutter is dropped, and a
                                        // fixed "photo_failed" message is reported instead.
                                        fail(Messages.forCode("photo_failed"))
                                    }
                                },
                            )
                        })
                }
            }
        }
    }

    /*
     * Shows a scanning screen: a full-size camera view with a hint and a cancel button layered on top,
     * where the hint depends on the ScanKind. Each value the camera view reports goes to onQr together
     * with that kind, and the cancel button calls cancelScan.
     */

    // Камера на весь экран, поверх неё подсказка и кнопка отмены
    @Composable
    private fun ScanningScreen(kind: ScanKind) {
        Box(Modifier.fillMaxSize()) {
            // The camera view is drawn first in the Box, so the Column is stacked above it. The
            // lambda tags every value with kind, so one handler serves all modes.
            QrCameraView(this@MainActivity, { onQr(it, kind) }, Modifier.fillMaxSize())
            // SpaceBetween holds the hint at the top and the button at the bottom, and
            // navigationBarsPadding keeps the button clear of the navigation bar.
            Column(
                Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Overlay(
                    when (kind) {
                        ScanKind.PAIR -> "Наведите камеру на QR-код привязки на экране ноутбука"
                        ScanKind.ATTACH -> "Наведите камеру на QR-код карточки на экране ноутбука"
                        ScanKind.PAIR_ORD -> "Наведите камеру на QR-код со страницы «Мой календарь» → «Телефон»"
                    }
                )
                OrbGhost(
                    "Отмена",
                    { cancelScan() },
                    Modifier.fillMaxWidth(),
                    selected = true
                )
            }
        }
    }
}
