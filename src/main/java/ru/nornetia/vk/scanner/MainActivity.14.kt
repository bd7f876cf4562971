/*
 * MainActivity draws its main screen from Compose state held in lateinit fields, so every read
 * inside MainMenu recomposes when that state changes. MainMenu decides what to show in a fixed
 * order: a held capture first, then the board's pane while the chief path is at HOME, and
 * otherwise the chief menu for the last page on the path. Handlers change only state, such as
 * board.pane, chiefPath or status, or start work through run, openCalendar and startScan. Every
 * field must be assigned before MainMenu first composes, or reading it throws
 * UninitializedPropertyAccessException.
 */
package ru.nornetia.vk.scanner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import java.time.LocalDate
import kotlinx.coroutines.delay

class MainActivity : FragmentActivity() {
    /**
     * The once-a-minute loop checks valid() on this and on ordPass, and a non-null result from
     * either starts a clinic refresh.
     */
    internal lateinit var pass: PassHolder
    internal lateinit var ordPass: PassHolder
    internal lateinit var page: MutableState<Bitmap?>
    /**
     * Cleared to null whenever the chief menu moves to another page.
     */
    private lateinit var status: MutableState<Status?>
    /**
     * Blocks the Back shortcut and the periodic refresh while true.
     */
    internal lateinit var busy: MutableState<Boolean>
    /**
     * While true, onVisit refuses to attach a new file and reports a failure instead.
     */
    private lateinit var fileDraftAvailable: MutableState<Boolean>
    /**
     * Navigation stack of chief-menu pages; only the last entry is read, and last() throws on an
     * empty list, so it must always hold at least one page.
     */
    internal lateinit var chiefPath: SnapshotStateList<ChiefPage>
    /**
     * Non-null once paired; it gates the inbox pane, the inbox button and the connection label,
     * and it becomes everSynced.
     */
    internal lateinit var paired: MutableState<Paired?>
    internal lateinit var ordPaired: MutableState<Paired?>
    internal lateinit var ordConnection: MutableState<ConnectionCheck?>
    internal lateinit var vkConnection: MutableState<ConnectionCheck?>
    private lateinit var checkingOrd: MutableState<Boolean>
    private lateinit var checkingVk: MutableState<Boolean>
    /**
     * When non-null, it replaces the entire menu with the draft actions.
     */
    internal lateinit var suspendedCapture: MutableState<Screen?>
    private lateinit var secureOn: MutableState<Boolean>
    /**
     * Shared model for the HOME panes: the active pane, the plan (ops, tasks), the last check time
     * and the issue text.
     */
    internal lateinit var board: DayBoard
    /**
     * planAnchorDay is always written first, then planAnchor, and both are written just before the
     * OPS calendar opens.
     */
    private lateinit var planAnchor: LocalDate
    private lateinit var planAnchorDay: LocalDate
    /**
     * Used as the key of the minute loop, so a change cancels that loop and starts a new one.
     */
    internal lateinit var chiefUnlocked: MutableState<Boolean>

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
                                run(Server.CLINIC) {}
                            } else if (board.checked
                                    ?.isBefore(java.time.Instant.now().minusSeconds(120)) == true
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
                        source = listOf(board.displayName, "Начальник")
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        connection = listOfNotNull(
                            if (paired.value != null) "ВК · привязан"
                            else "Подключить ВК",
                            if (ordPaired.value != null) "Ординаторская · привязана"
                            else "Подключить Ординаторскую",
                        ).joinToString("   "),
                        busy = working,
                        everSynced = paired.value != null,
                        true,
                        true,
                        onRefresh = {
                            run(Server.CLINIC) {}
                        },
                        onOrdinator = { openCalendar(Feed.OPS) },
                        onMain = { openCalendar(Feed.MY) },
                        onAskDay = { findChief() },
                        onTaskOpen = { t -> fromDay(t) },
                        onPlanOpen = { op, docs -> fromDay(op.opId, true, docs) },
                        onMore = { board.pane = Pane.MORE },
                        onAccess = { board.pane = Pane.ACCESS },
                        onInMinistry = {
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
                        },
                        onInbox = if (paired.value != null) ({ board.pane = Pane.INBOX }) else null,
                    )
                    // The return keeps ChiefMenu from being composed below the Today panel.
                    DraftActions()
                    return
                }
                Pane.DIRECTORY -> {
                    // Searches run through run(Server.CLINIC), which wraps board.directorySearch.
                    DirectoryPanel(
                        board = board,
                        busy = working,
                        onSearch = { topic ->
                            run(Server.CLINIC) {
                                board.directorySearch(topic)
                            }
                        },
                        onFindInDay = { query -> fromDay(query) },
                        onClose = { board.pane = Pane.TODAY },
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
                            onCreateVisit = { d -> fromDay(d) },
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
                        name = "Начальник",
                        granted = accessTitles.keys,
                        locked = accessTitles.keys,
                        permissions = "Полный доступ",
                        onBack = goHome,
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
                        status = SyncHealth.label("ВК", board.checked, board.issue.isNotBlank()),
                        onBack = goHome,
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
        // staleVisits and retrying are always passed as false; the other fields mirror the current
        // state values.
        val chiefState = HomeState(
            chief = paired.value,
            ordinator = ordPaired.value,
            ordConnection = ordConnection.value,
            busy = busy.value,
            staleVisits = false,
            secureOn = secureOn.value,
            retrying = false,
            checkingOrd = checkingOrd.value,
            vkConnection = vkConnection.value,
            checkingVk = checkingVk.value,
        )
        val chiefActions = HomeActions(
            onCalendar = { openCalendar(Feed.MY) },
            onOrder = { openCalendar(Feed.OPS) },
            onVisits = { openVisits() },
            onVisit = {
                // A document draft must be finished before a new file is attached.
                if (fileDraftAvailable.value) {
                    fail("Сначала завершите черновик документа.")
                } else {
                    startScan(ScanKind.ATTACH)
                }
            },
            onPairChief = { startScan(ScanKind.PAIR) },
            onSwitchChief = { forget(false) },
            onResetAccess = { forget(true) },
            onPairEds = { startScan(ScanKind.PAIR_ORD) },
            onCheckEds = { recheckOrd() },
            onResetEds = { forgetOrd() },
            onQrScanned = { text, kind -> onQr(text, kind) },
            onToggleSecure = { want -> applySecure(want) },
            onCheckVk = { recheckVk() },
        )
        // The trailing lambda is the lock action, and openSheet renders DraftActions inside the
        // menu.
        ChiefMenu(
            page = chiefPath.last(),
            state = chiefState,
            act = chiefActions,
            // Navigation to another chief-menu page clears any stale status.
            open = { status.value = null; chiefPath.add(it) },
            groupWeb = { section -> openChiefWeb(section) },
            onWebHere = { openChiefWeb(WebSection.REGISTRY) },
            openSheet = { DraftActions() },
        ) { lockChief() }
    }
}
