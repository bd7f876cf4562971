/*
 * StaffActivity is the staff side of the app. Its state lives in Compose mutable state fields; the
 * staff API (staffRequest) gives the session, phones, rights and assignments, and ApiClient with
 * the staff token gives plan, board, cards, notes, visits and documents. Screen() draws the screen
 * that the state selects: login, plan and board, card, visits, the web area.
 */
package ru.nornetia.vk.scanner

import android.content.SharedPreferences
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Extends FragmentActivity because BiometricPrompt, used for fingerprint login, is built on a
 * FragmentActivity.
 */
class StaffActivity : FragmentActivity() {

    /** A staff API reply that is not 2xx: [code] is its error slug. */
    class StaffFailure(val code: String, val data: JSONObject) : Exception(code)

    /** A document waiting for the file the user picks to save it in. */
    class DocumentExport(val token: String, val patientId: String, val fileId: String)

    /** An upload kept with its mutation id, so a retry is not stored twice. */
    class PendingFile(val mutation: String)

    /**
     * patientId ties the form to one card; Screen shows it only while that card is open.
     */
    class AssignmentForm(val patientId: String, val options: List<AssignmentOption>)

    /**
     * An option with assigned set is shown with a ✓ after its login.
     */
    class AssignmentOption(val id: String, val login: String, val assigned: Boolean)

    /**
     * The host is fixed to the clinic's production server; the same base also goes to
     * StaffWorkScreen.
     */
    private val base = "https://${Server.CLINIC.productionHost}"
    internal val api = ApiClient(base, UrlTransport())
    /**
     * lazy defers getSharedPreferences until first use, after the activity has a context.
     */
    internal val store: SharedPreferences by lazy { getSharedPreferences("staff", MODE_PRIVATE) }
    /**
     * The Android key store must be loaded, with a null parameter, before aliases can be read or
     * deleted.
     */
    internal val keystore: KeyStore by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }
    internal val board = DayBoard()

    /**
     * The role is editable on the login screen, and it picks the stored phone: role "staff" reads
     * the key "phone_staff".
     */
    internal var role by mutableStateOf("staff")
    private var login by mutableStateOf("")
    private var password by mutableStateOf("")
    /** The session object from password or signature login; "token" is its bearer. */
    internal var account by mutableStateOf<JSONObject?>(null)
    internal var message by mutableStateOf("")
    internal var busy by mutableStateOf(false)
    internal var card by mutableStateOf<PatientCard?>(null)
    internal var document by mutableStateOf<DocumentExport?>(null)
    /**
     * A null plan means the today board is shown; back clears it to return there.
     */
    private val planRows = mutableStateOf<List<CalOp>?>(null)
    internal val plan: List<CalOp>? get() = planRows.value
    internal var planFrom: LocalDate = CalendarLogic.today()
    internal var awaitingSavedPlan = false
    private val planTime = mutableStateOf<Instant?>(null)
    private val planStale = mutableStateOf(false)
    private val phones = mutableStateOf<List<Pair<String, String>>?>(null)
    private val notes = mutableStateOf<List<WorkspaceNote>>(emptyList())
    private val assignments = mutableStateOf<AssignmentForm?>(null)
    private val recent = mutableStateOf<VisitPage?>(null)
    private val visits = mutableStateOf<List<VisitSummary>>(emptyList())
    /**
     * Holds the mutation id of one direct upload until it succeeds, so a retried pick reuses the
     * id.
     */
    private var pending by mutableStateOf<PendingFile?>(null)
    private var visitHtml by mutableStateOf<String?>(null)
    private var note by mutableStateOf<WorkspaceNote?>(null)
    private var noteText by mutableStateOf<String?>(null)
    private var noteLabel by mutableStateOf("organization")
    private var cancelling by mutableStateOf<CalOp?>(null)
    private var schedule by mutableStateOf<ScheduleDraft?>(null)
    private val reason = mutableStateOf("")
    private var accessShown by mutableStateOf(false)
    private var work by mutableStateOf(false)

    /**
     * document is cleared before the uri is checked, so cancelling the picker (null uri) also
     * drops the export.
     */
    private val saveDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val export = document
        document = null
        if (uri != null && export != null) act { downloadDocument(export, uri) }
    }

    /**
     * Card, pending and token are read when the result arrives; if any of them or the uri is null,
     * nothing is sent.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val current = card
        val target = pending
        val token = token()
        if (uri != null && current != null && target != null && token != null) act {
            withContext(Dispatchers.IO) { sendPickedFileUpload(uri, token, current.id, target) }
            // pending is cleared only after the upload returned, so after a failure the next pick
            // sends the same mutation id.
            pending = null
            // The card is fetched again so the new document appears in it.
            card = withContext(Dispatchers.IO) { fetchBoardCard(false, token, current.id) }
            message = "Документ добавлен"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OrbitaTheme { ScreenContent() }
        }
    }

    /**
     * Null only when there is no account; org.json's optString gives "" for a missing key.
     */
    internal fun token(): String? = account?.optString("token")

    /** Runs [block] through [action] on the activity's scope, busy meanwhile. */
    private fun act(block: suspend () -> Unit) {
        busy = true
        message = ""
        lifecycleScope.launch { action(block) }
    }

    internal suspend fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) { staffRequest(path, token, body) }

    internal fun json(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply { for ((key, value) in pairs) put(key, value) }

    /**
     * NO_WRAP keeps the Base64 on one line, with no line breaks inside.
     */
    internal fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    internal fun normalized(): String = login.trim().lowercase()

    internal fun localKey(): String = "phone_$role"

    /** The saved phone as [phone_id, keystore alias], or null. */
    internal fun savedPhone(): List<String>? = store.getString(localKey(), null)?.split("|")

    /**
     * The preference entry is removed first; the key store entry is deleted only if its alias
     * exists.
     */
    internal fun forgetLocalPhone() {
        val alias = savedPhone()?.getOrNull(1)
        store.edit().remove(localKey()).apply()
        if (alias != null && keystore.containsAlias(alias)) keystore.deleteEntry(alias)
    }

    /**
     * The old workspace is cleared before the new session is set, and the typed password is
     * dropped.
     */
    internal fun startSession(session: JSONObject) {
        clearWorkspace()
        account = session
        password = ""
    }

    /**
     * Unlike clearWorkspace, this also drops the account and the phone list, which returns Screen
     * to the login form.
     */
    internal fun clearSession() {
        account = null
        phones.value = null
        clearWorkspace()
    }

    /**
     * Leaves account, role, login and phones as they are; only screen data and the board are
     * reset.
     */
    internal fun clearWorkspace() {
        card = null
        document = null
        notes.value = emptyList()
        assignments.value = null
        recent.value = null
        visits.value = emptyList()
        pending = null
        visitHtml = null
        noteText = null
        cancelling = null
        schedule = null
        planRows.value = null
        planTime.value = null
        planStale.value = false
        awaitingSavedPlan = false
        accessShown = false
        work = false
        board.clear()
    }

    /** Ends the session on this phone only; the phone stays enrolled for fingerprint login. */
    internal fun lockSession() {
        clearSession()
    }

    /**
     * Closes the topmost layer first: with the note editor open over a card, the first back closes
     * the editor and the second closes the card. With nothing open, the activity finishes.
     */
    internal fun back() {
        when {
            noteText != null -> noteText = null
            visitHtml != null -> visitHtml = null
            cancelling != null -> cancelling = null
            card != null -> {
                card = null
                notes.value = emptyList()
                assignments.value = null
            }
            recent.value != null -> recent.value = null
            // The access panel, the work area and the phone list are closed together.
            accessShown || work || phones.value != null -> {
                accessShown = false
                work = false
                phones.value = null
            }
            planRows.value != null -> planRows.value = null
            else -> finish()
        }
    }

    internal fun setPhones(phones: List<Pair<String, String>>) {
        this.phones.value = phones
    }

    internal fun setRecent(page: VisitPage) {
        // The first page replaces the visit list and later pages append: 10 visits, then a page of
        // 10 more, gives 20.
        visits.value = if (recent.value == null) page.visits else visits.value + page.visits
        recent.value = page
    }

    internal fun setPatientNotes(list: List<WorkspaceNote>) {
        notes.value = list
    }

    internal fun setAssignments(form: AssignmentForm) {
        assignments.value = form
    }

    internal fun setPlan(rows: List<CalOp>) {
        planRows.value = rows
    }

    internal fun setPlanTime(time: Instant?) {
        planTime.value = time
    }

    internal fun setPlanStale(stale: Boolean) {
        planStale.value = stale
    }

    /** Loads the ВК operations plan around [day] and selects that day. */
    internal suspend fun loadPlan(token: String, day: LocalDate = board.selected) {
        // The window starts at the month-mode load start for day and spans the month-mode number
        // of days.
        val from = CalendarLogic.loadFrom(CalMode.MONTH, day)
        val raw = withContext(Dispatchers.IO) {
            api.calendarRaw(token, from, CalendarLogic.loadDays(CalMode.MONTH), Feed.OPS)
        }
        val window = Feed.OPS.parse(raw)
        // State changes only after the parse succeeded, so a failed load keeps the previous plan.
        planFrom = from
        board.selected = day
        setPlan(window.ops)
        setPlanTime(window.generated)
        setPlanStale(false)
        awaitingSavedPlan = false
        board.issue = ""
    }

    /** Loads today's operations onto the board. */
    internal suspend fun refreshBoard(token: String) {
        // Only the window is used; the second value of the snapshot is ignored.
        val (window, _) = withContext(Dispatchers.IO) { api.daySnapshot(token, CalendarLogic.today()) }
        board.accept(window)
    }

    /** Replaces the account's rights with the profile the server holds now. */
    internal suspend fun reloadProfile(token: String) {
        // The profile reply becomes the account, with the token written into it so that token()
        // keeps working.
        account = call("profile", token = token).put("token", token)
    }

    /** Compares the rights with the server's; a change reloads the screen. */
    internal suspend fun verifyRights() {
        val before = account ?: return
        val token = before.optString("token")
        action {
            val after = call("profile", token = token)
            // The account identity check drops the result if the session changed while the profile
            // call ran.
            if (account === before && StaffRefresh.changed(before, after)) {
                loadScreen(token)
                message = "Права изменились"
            }
        }
    }

    /** Creates a fingerprint-bound key and registers it as this phone. */
    internal fun enroll() {
        val token = token() ?: return
        act {
            // A new random alias each time, so enrolling again does not overwrite an older key.
            val alias = "staff_" + UUID.randomUUID()
            val key = withContext(Dispatchers.IO) {
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                    // A P-256 signing key that needs a strong biometric for every use (timeout 0)
                    // and is invalidated when a new fingerprint is enrolled; only its public part
                    // leaves the key store.
                    initialize(
                        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setUserAuthenticationRequired(true)
                            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                            .setInvalidatedByBiometricEnrollment(true)
                            .build(),
                    )
                }.generateKeyPair().public.encoded
            }
            enrollPhone(key, token, alias)
            loadPhones(this@StaffActivity, token)
        }
    }

    /** Fingerprint login: the server's check is signed by the saved phone's key after the prompt. */
    internal fun biometricLogin() {
        val phone = savedPhone() ?: return
        act {
            // The challenge is fetched before the prompt, so the prompt signs the server's current
            // check.
            val check = call("challenge", json("phone_id" to phone[0], "role" to role))
            val proof = Signature.getInstance("SHA256withECDSA")
            // The private key needs user authentication, so this Signature only works once the
            // prompt below has unlocked it through its CryptoObject.
            proof.initSign(keystore.getKey(phone[1], null) as PrivateKey)
            // Suspends until the prompt ends. The isActive checks keep a second callback, or one
            // after cancellation, from resuming again; a failure or a cancel gives null.
            val signature = suspendCancellableCoroutine<Signature?> { continuation ->
                BiometricPrompt(
                    this,
                    ContextCompat.getMainExecutor(this),
                    PromptAuthenticationCallback(
                        { if (continuation.isActive) continuation.resume(it) },
                        { if (continuation.isActive) continuation.resume(null) },
                        this,
                    ),
                ).authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Вход сотрудника")
                        .setSubtitle("Приложите палец")
                        .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                        .setNegativeButtonText("Отмена")
                        .build(),
                    BiometricPrompt.CryptoObject(proof),
                )
            }
            // A null signature ends the login quietly.
            if (signature != null) biometricSignIn(signature, check, phone[0])
        }
    }

    /**
     * The card is shown first; notes, and assignments with the assign_doctor right, are loaded
     * after.
     */
    private suspend fun openCard(token: String, loaded: PatientCard) {
        card = loaded
        val allowed = account?.rights("allowed").orEmpty()
        RecordIfAllowed(allowed, this, loaded).run()
        PatientNotesRefresh(this@StaffActivity, loaded, token).run()
        if ("assign_doctor" in allowed) AssignmentsRefresh(this@StaffActivity, loaded, token).run()
    }

    @Composable
    internal fun Screen() {
        val token = account?.optString("token")
        BackHandler { back() }
        // Without a token, only the login form is drawn.
        if (token == null) return LoginScreen()
        // Keyed on the token, so each new session loads its screen once and then watches the
        // rights.
        LaunchedEffect(token) {
            busy = true
            action { loadScreen(token) }
            watchRights()
        }
        val current = card
        val html = visitHtml
        val text = noteText
        Box(Modifier.fillMaxSize()) {
            // The branches are checked in order: the work area first, then the note editor, visit
            // sheet, card, visit list, access panel and workspace.
            when {
                work -> StaffWorkScreen(base, token, backAction(this@StaffActivity))
                current != null && text != null -> WorkspaceNoteEditorScreen(
                    text, noteLabel, note != null, busy, { noteText = it }, { noteLabel = it },
                    {
                        // A null note creates a new one; otherwise the edit is sent with the
                        // note's version.
                        val edited = note
                        act {
                            withContext(Dispatchers.IO) {
                                if (edited == null) api.createNote(token, current.id, noteLabel, text)
                                else api.updateNote(token, current.id, edited.id, edited.version, text)
                            }
                            noteText = null
                            PatientNotesRefresh(this@StaffActivity, current, token).run()
                        }
                    },
                    BackReference(this@StaffActivity),
                )
                html != null -> ConsultSheetScreen(html, { back() })
                current != null -> Column {
                    Status()
                    // The form is shown only if it belongs to the card now open.
                    assignments.value?.takeIf { it.patientId == current.id }?.let { form ->
                        OrbHint("Врачи: " + form.options.joinToString { if (it.assigned) "${it.login} ✓" else it.login })
                    }
                    PatientCardScreen(
                        current, notes.value, busy,
                        onDocument = { doc ->
                            document = DocumentExport(token, current.id, doc.id)
                            saveDocument.launch(doc.name)
                        },
                        onAddNote = { note = null; noteText = "" },
                        onEditNote = { note = it; noteLabel = it.label; noteText = it.text },
                        onDeleteNote = {
                            act {
                                withContext(Dispatchers.IO) { api.deleteNote(token, current.id, it.id, it.version) }
                                PatientNotesRefresh(this@StaffActivity, current, token).run()
                            }
                        },
                        onDirectDocument = {
                            if (pending == null) pending = PendingFile(UUID.randomUUID().toString())
                            pickFile.launch(arrayOf("image/jpeg", "image/png", "application/pdf"))
                        },
                        onBack = { back() },
                        onConsultSheet = { visit -> act { visitHtml = withContext(Dispatchers.IO) { loadVisitHtml(token, current.id, visit.id, true) } } },
                    )
                }
                recent.value != null -> VisitListScreen(
                    visits.value, busy, recent.value?.hasMore == true,
                    onOpen = { id -> act { openCard(token, withContext(Dispatchers.IO) { fetchBoardCard(false, token, id) }) } },
                    onMore = { recent.value?.let { page -> act { RecentVisitsRefresh(this@StaffActivity, token, page).run() } } },
                    onBack = { back() },
                )
                accessShown -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Status()
                    OrbGhost("Обновить права", { act { reloadRights(this@StaffActivity, token) } }, enabled = !busy)
                    AccessPanel(normalized(), account?.rights("allowed").orEmpty(), null, role, { back() })
                }
                else -> Workspace(token)
            }
            // Drawn after the main content in the same Box, so the schedule editor sits on top of
            // any screen.
            schedule?.let { d ->
                ScheduleEditor(
                    d,
                    send = { body -> sendSchedule(token, body) },
                    close = { schedule = null },
                    saved = { day -> schedule = null; act { SavePlanTask(this@StaffActivity, token, day).run() } },
                    denied = { schedule = null },
                )
            }
        }
    }

    @Composable
    private fun Status() {
        if (message.isNotEmpty()) OrbBanner(message, OrbTone.INFO)
        if (busy) OrbHint("Загружаю…")
    }

    @Composable
    private fun LoginScreen() {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OrbLabel("Сотрудник")
            Text("Вход", style = MaterialTheme.typography.headlineSmall)
            Status()
            OutlinedTextField(role, { role = it }, label = { Text("Роль") })
            OutlinedTextField(login, { login = it }, label = { Text("Логин") })
            OutlinedTextField(
                password, { password = it }, label = { Text("Пароль") },
                visualTransformation = PasswordVisualTransformation(),
            )
            // The password is captured before act, so the request uses the text at the moment of
            // the tap.
            OrbPrimary("Войти", { val supplied = password; act { PasswordLoginRequest(this@StaffActivity, supplied).run() } }, enabled = !busy)
            // The fingerprint button appears only when a phone is saved for the current role.
            if (savedPhone() != null) OrbGhost("Войти по отпечатку", biometricLoginAction(this@StaffActivity), enabled = !busy)
        }
    }

    @Composable
    private fun Workspace(token: String) {
        val allowed = account?.rights("allowed").orEmpty()
        val rows = plan
        val menu = remember { mutableStateOf(false) }
        Column(
            Modifier.fillMaxSize().verticalScroll(board.listScroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OrbLabel("Сотрудник")
            Text(normalized().ifEmpty { role }, style = MaterialTheme.typography.headlineSmall)
            Status()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OrbQuiet("Мой доступ", { accessShown = true })
                OrbQuiet("Заблокировать", lockSessionAction(this@StaffActivity))
                OrbQuiet("Выйти", { act { logoutScreen() } })
            }
            // Without a loaded plan, today's board is shown; otherwise the plan for the selected
            // day.
            if (rows == null) {
                OrbLabel("Сегодня")
                if (board.issue.isNotEmpty()) OrbHint(board.issue)
                OpList(token, board.ops.orEmpty(), allowed, true)
                OrbGhost("План операций", { act { loadTodayPlan(this@StaffActivity, token) } }, enabled = !busy)
            } else {
                OrbLabel("План операций · " + CalendarLogic.dm(board.selected))
                if (planStale.value) OrbHint("План устарел")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OrbQuiet("‹", { act { loadPlanOnDay(this@StaffActivity, token, board.selected.minusDays(1)) } }, enabled = !busy)
                    Text(CalendarLogic.dayTitle(board.selected))
                    OrbQuiet("›", { act { LoadPlanRequest(this@StaffActivity, token, board.selected.plusDays(1)).run() } }, enabled = !busy)
                }
                Box {
                    OrbQuiet(board.clinic.ifEmpty { "Все клиники" }, { menu.value = true })
                    DropdownMenu(menu.value, { menu.value = false }) {
                        // The clinic choices come from the loaded plan, without blank names and
                        // without repeats.
                        with(SiteDropdownContent(rows.map { it.clinic }.filter(String::isNotBlank).distinct(), this@StaffActivity, menu)) { Content() }
                    }
                }
                // Rows of the selected day only; an empty clinic shows every clinic, otherwise
                // only the chosen one.
                OpList(token, rows.filter { it.date == board.selected && (board.clinic.isEmpty() || it.clinic == board.clinic) }, allowed, false)
            }
            // Refresh reloads the plan in plan view and today's board otherwise.
            OrbGhost("Обновить", { act { if (rows != null) loadPlan(token, board.selected) else RefreshBoardRequest(this@StaffActivity, token).run() } }, enabled = !busy)
            OrbGhost("Сохранённые приёмы", { act { loadRecentVisits(this@StaffActivity, token) } }, enabled = !busy)
            OrbGhost("Рабочая область", { work = true })
            OrbGhost("Телефоны", { act { loadPhones(this@StaffActivity, token) } }, enabled = !busy)
            phones.value?.let { list ->
                for ((id, added) in list) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The saved phone_id marks which entry is this device.
                    Text(added + if (savedPhone()?.firstOrNull() == id) " · этот телефон" else "")
                    OrbQuiet("Отключить", { act { revokeDevice(this@StaffActivity, id, token, list) } }, enabled = !busy)
                }
            }
            OrbGhost("Подключить отпечаток", enrollAction(this@StaffActivity), enabled = !busy)
        }
    }

    @Composable
    private fun OpList(token: String, ops: List<CalOp>, allowed: Set<String>, today: Boolean) {
        if (ops.isEmpty()) OrbHint("Операций нет")
        // Cards take no taps while busy.
        for (op in ops) OrbCard(Modifier.clickable(enabled = !busy) {
            act {
                val loaded = withContext(Dispatchers.IO) {
                    // Today's cards are fetched by operation id; plan cards go through
                    // PatientCardRequest.
                    if (today) fetchBoardCard(true, token, op.opId) else PatientCardRequest(this@StaffActivity, token, op).run()
                }
                openCard(token, loaded)
            }
        }) {
            Text(OpsLogic.headLine(op) + " · " + op.person, style = MaterialTheme.typography.titleMedium)
            OrbHint(OpsLogic.whereLine(op) + if (op.cancelled) " · отменена" else "")
            // Rescheduling is offered only in plan view, with plan_schedule, for operations
            // OpsLogic allows.
            if (!today && "plan_schedule" in allowed && OpsLogic.reschedulable(op)) OrbGhost("Изменить расписание", { schedule = ScheduleDraft(op) }, enabled = !busy)
            if (!today && !op.cancelled && "plan_cancel" in allowed) {
                // Cancelling takes two steps: the first tap marks the operation and shows the
                // reason field, the second sends it; the mark and the reason are reset only after
                // cancelOperation returns.
                if (cancelling == op) {
                    ReasonField(reason)
                    OrbGhost("Отменить операцию", { act { cancelOperation(op, token, reason); cancelling = null; reason.value = "" } }, enabled = !busy, error = true)
                } else OrbQuiet("Отменить", { cancelling = op })
            }
        }
    }
}
