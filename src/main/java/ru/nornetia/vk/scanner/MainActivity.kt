/*
 * MainActivity keeps the app's UI state in Compose mutable state fields and registers
 * activity-result callbacks that feed camera permission, document picker and launched-activity
 * returns back into that state. Screen changes happen by assigning screen.value, and the picker
 * callback applies a result only if the screen it was opened from is still current. Two pairings,
 * paired and ordPaired, each have their own store, keys and pass holder. The launchers are
 * property initializers because registerForActivityResult must run before the activity is started.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import java.util.UUID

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
     * The two result checks are independent. RESULT_OK goes home, and code 1 only rewrites the
     * saved position: a LIST position becomes MONTH through copy, and all its other fields stay
     * the same.
     */
    internal val chiefWeb = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) goChiefHome()
        // Код 1: при возврате обновить календарь; открытый список заменяется месяцем.
        if (it.resultCode == 1) {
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
        // The run block lets a null from pickDocument leave through return@run, which keeps the
        // current screen.
        run {
            val picked = repository.pickDocument(uri, type, passKey()) ?: return@run
            // The originating session is reassigned first so setPickedFile runs while that screen
            // is current; after that the screen moves to PageReview.
            screen.value = session; setPickedFile(picked); screen.value = Screen.PageReview
        }
    }

    /**
     * joinToString writes a missing id as the text "null". For example, deviceId "a" with no
     * ordPaired gives "a|null", and with both missing it gives "null|null".
     */
    private fun navigationOwner(): String =
        listOf(paired.value?.deviceId, ordPaired.value?.deviceId).joinToString("|")
}
