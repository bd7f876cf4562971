/*
 * Draws the calendar screen: a height-capped scrolling header above a scrolling body that holds
 * day blocks or an agenda, depending on the mode in CalScreenState. Every user action goes out
 * through a callback, so the screen only reads state and never changes it. The body stacks, in
 * order: optional controls, a loading line, status lines for the calendar window and the operation
 * feed, error banners, the day content and a footer. The prepare function is only handed down to
 * the day blocks and the agenda.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

@Composable
fun CalendarScreen(
    state: CalScreenState,
    onMode: (CalMode) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onOperation: (String) -> Unit = {},
    scroll: ScrollState = rememberScrollState(),
    checking: Boolean = false,
    onDay: (LocalDate) -> Unit = {},
    onHome: (() -> Unit)? = null,
    onAddEvent: (() -> Unit)? = null,
    onOpsFilter: ((OpsFilter) -> Unit)? = null,
    prepare: (suspend (CalOp, JSONObject) -> JSONObject)? = null,
) {
    // BoxWithConstraints exposes maxHeight, which is what the header budget below is computed
    // from.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Short screens give the header a larger share of the height.
        val compact = maxHeight < 720.dp
        // With maxHeight 700dp the screen is compact and the header may take up to 560dp; with
        // 800dp it may take 584dp.
        val headerBudget = maxHeight * if (compact) 0.80f else 0.73f

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header scrolls on its own remembered state, so a tall header cannot grow past
            // its budget and push the body off-screen.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = headerBudget)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                CalendarHeader(
                    state, onMode, onPrev, onNext, onBack, onDay, compact, onHome, onToday, onRefresh,
                )
            }
            // weight(1f) gives the body whatever height the header leaves. Its scroll state comes
            // from the caller, so the caller can keep or reset the position.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll).padding(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Month shows its anchor day title above the content.
                if (state.mode == CalMode.MONTH) {
                    Text(
                        CalendarLogic.dayTitle(state.anchor).replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                if (onAddEvent != null) {
                    // The button stays disabled while a load is in progress.
                    OrbPrimary("Добавить дело", onAddEvent, enabled = !state.busy)
                }
                // Filters appear only when operations exist and a handler was supplied.
                if (state.hasOps && onOpsFilter != null) {
                    OpsFilters(state, onOpsFilter)
                }
                if (state.busy) {
                    // The checking flag switches the text between a server-reconciliation message
                    // and a generic loading message.
                    Text(
                        if (checking) "Сверяю план с сервером…" else "Загружаю…",
                        color = Orb.textMut, fontSize = 14.sp,
                    )
                }
                // The calendar and the operation feed each carry their own status line.
                state.window?.let {
                    FeedStatus(it, state.offline, state.saved, state.previousCopy, state.nowMs, "cal")
                }
                state.ops?.let {
                    // Only the operation feed's status line receives the checking flag.
                    FeedStatus(it, state.opsOffline, state.opsSaved, state.opsPreviousCopy, state.nowMs, "ops", checking)
                }
                // One error banner per note.
                state.notes.forEach { OrbBanner(it, OrbTone.ERR, Modifier.testTag("feedError")) }
                // List mode replaces the per-day blocks with one agenda.
                if (state.mode == CalMode.LIST) {
                    UpcomingAgenda(state, onOperation, prepare)
                } else {
                    // Week mode renders every day that visibleDays returns for the anchor. Day and
                    // month modes render only the anchor day.
                    val days = if (state.mode == CalMode.WEEK) CalendarLogic.visibleDays(state.mode, state.anchor)
                               else listOf(state.anchor)
                    days.forEach { day -> DayBlock(state, day, state.window, onOperation, prepare) }
                }
                // The footer wording depends on hasOps: operations are read-only here, while
                // ordinary entries are edited in the web calendar.
                Text(
                    if (state.hasOps) "Только чтение: изменить операцию можно на компьютере, в плане операций ВК."
                    else "Существующие дела можно изменить в веб-календаре Ординаторской.",
                    color = Orb.textDim, fontSize = 12.sp,
                )
            }
        }
    }
}

/*
 * Private wrappers pass their parameters unchanged, in the order the callees take, to the calendar
 * composables, such as CalendarScreen, OpCard, DayBlock and FeedStatus. A plain click helper
 * hands an operation's opId to a callback. None of them hold state or compute anything, so what
 * each wrapper renders is exactly what its callee renders. Arguments are passed by position, so
 * the parameter lists must stay in step with the callees' signatures, or lambdas of the same type
 * could be swapped without any error.
 */

// Restart helpers: each one calls its composable again with the arguments it was first given.

@Composable
private fun calendarScreenRestart(
    state: CalScreenState,
    onOpsFilter: (OpsFilter) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    onMode: (CalMode) -> Unit,
    scrollState: ScrollState,
    checking: Boolean,
    onOperation: (String) -> Unit,
    onHome: () -> Unit,
    onAddEvent: () -> Unit,
    onDay: (LocalDate) -> Unit,
    prepare: suspend (CalOp, JSONObject) -> JSONObject
) {
    // All fifteen arguments are passed by position, and onPrev to onAddEvent are all () -> Unit,
    // so the compiler cannot catch two of them being swapped.
    CalendarScreen(
        state, onMode, onPrev, onNext, onToday, onRefresh, onBack, onOperation, scrollState, checking,
        onDay, onHome, onAddEvent, onOpsFilter, prepare
    )
}

/*
 * Builds two side-by-side dropdown filters for the calendar's operations, one for clinic and one
 * for status. Each option list joins fixed values with those found in the loaded operations,
 * dropping blank and repeated entries. A pick copies the current OpsFilter with one field changed
 * and passes it to onChange, while each menu keeps only its own open flag.
 */
// The calendar's operation filter row and a reusable dropdown
// menu used to pick a clinic or a status.

@Composable
private fun OpsFilters(state: CalScreenState, onChange: (OpsFilter) -> Unit) {
    // With no loaded operations, only the fixed values are offered.
    val ops = state.ops?.ops ?: emptyList()
    val clinics = (listOf("ГУТА", "Семейная", "АО «Медицина»", "Соколова") +
        ops.map { it.clinic }).filter { it.isNotBlank() }.distinct()
    val statuses = (listOf("запланирована", "выполнена", "перенесена", "отменена") +
        ops.map { it.status }).filter { it.isNotBlank() }.distinct()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keyed on state so the lambda is rebuilt each time and copies the current opsFilter, not
        // a stale one.
        val setClinic = remember(onChange, state) { { v: String? -> onChange(state.opsFilter.copy(clinic = v)) } }
        OpsFilterMenu("Все клиники", state.opsFilter.clinic, clinics, Modifier.weight(1f), setClinic)
        val setStatus = remember(onChange, state) { { v: String? -> onChange(state.opsFilter.copy(status = v)) } }
        OpsFilterMenu("Все статусы", state.opsFilter.status, statuses, Modifier.weight(1f), setStatus)
    }
}

@Composable
private fun opsFiltersRestart(state: CalScreenState, onFilter: (OpsFilter) -> Unit) {
    OpsFilters(state, onFilter)
}

@Composable
private fun OpsFilterMenu(all: String, selected: String?, options: List<String>, modifier: Modifier, onSelect: (String?) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        OrbGhost(
            selected ?: all,
            { expanded = true },
            Modifier.fillMaxWidth(),
        )
        // The current selection is appended so a value missing from options still shows; distinct
        // drops it when already present.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A null entry stands for "no filter" and is shown with the "all" label.
            for (opt in (listOf(null) + (options + listOfNotNull(selected)).distinct())) {
                // Closes the menu, then reports the choice; a null pick clears that filter field.
                val pick = remember(onSelect, opt) { {
                    expanded = false
                    onSelect(opt)
                } }
                DropdownMenuItem(text = { Text(opt ?: all) }, onClick = pick)
            }
        }
    }
}

@Composable
private fun opsFilterMenuRestart(
    all: String,
    selected: String?,
    options: List<String>,
    modifier: Modifier,
    onSelect: (String?) -> Unit
) {
    OpsFilterMenu(all, selected, options, modifier, onSelect)
}

/*
 * Builds the top of a calendar screen from a CalScreenState: a title row, then either a carded
 * month view or mode pills, actions and a range title. Every button only reports through the
 * callbacks passed in, so the caller owns the state and decides what each tap does. The busy flag
 * disables mode switching, the Today and Refresh actions and the arrows together, so no new
 * request can start while one is in progress. The month card ends with the legend, the colour key
 * of the grid's dots.
 */
// ── Календарь ──────────────────────────────────────────────────────────────

/** Полные русские названия месяцев. */
private val CalendarRuMonths = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)

/**
 * Шапка календаря: заголовок, кнопки «Назад»/«Главная», переключатель режимов,
 * действия и навигация по диапазону.
 */
@Composable
private fun CalendarHeader(
    state: CalScreenState,
    onMode: (CalMode) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onDay: (LocalDate) -> Unit,
    compact: Boolean,
    onHome: (() -> Unit)?,
    onToday: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The label and heading both switch on hasOps, so a state with operations shows the operations
    // plan wording and any other state shows the personal calendar wording.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            OrbLabel(if (state.hasOps) "ВК" else "Ординаторская")
            Text(
                text = if (state.hasOps) "План операций" else "Мой календарь",
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        OrbQuiet("Назад", onClick = onBack, modifier = Modifier.testTag("calBack"))
        // The Home button is shown only when a handler is supplied; the Back button is always
        // shown.
        if (onHome != null) OrbQuiet("Главная", onHome)
    }

    // Месяц — календарная сетка в карточке; остальные режимы — режимы, действия
    // и строка заголовка диапазона.
    if (state.mode == CalMode.MONTH) {
        // В компактном режиме у карточки меньший внутренний отступ.
        OrbCard(Modifier.fillMaxWidth(), padding = PaddingValues(if (compact) 8.dp else 10.dp)) {
            // Order inside the card is modes, actions, grid, then legend, so the colour key sits
            // below the grid.
            CalendarModes(state, onMode)
            CalendarActions(state.busy, onToday, onRefresh)
            MonthCalendar(state, onDay, onPrev, onNext, compact)
            CalendarLegend(state)
        }
    } else {
    CalendarModes(state, onMode)

        CalendarActions(state.busy, onToday, onRefresh)

        // ‹ › + крупный заголовок — для дня и недели. В списке диапазон
        // фиксированный, поэтому листать нечего — только подпись диапазона.
        if (state.mode == CalMode.LIST) {
            // The list covers a fixed span of 91 days from the anchor, for example from March 1 up
            // to May 31.
            val endDate = state.anchor.plusDays(91L)
            // Keeps only the text after the first ", " of the day title; if the title has no such
            // separator, substringAfter returns the whole title.
            val title = "До ${CalendarLogic.dayTitle(endDate).substringAfter(", ")}"
            Text(
                title,
                color = Orb.textMut,
                fontSize = 13.sp,
                modifier = Modifier.testTag("calTitle"),
            )
        } else {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OrbGhost("←", onPrev, enabled = !state.busy, modifier = Modifier.testTag("calPrev"))
                // MONTH and LIST are handled earlier, so in this branch every mode other than DAY
                // gets the week title.
                val title = when (state.mode) {
                    CalMode.DAY -> CalendarLogic.dayTitle(state.anchor)
                    else -> CalendarLogic.weekTitle(state.anchor)
                }
                Text(
                    title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 6.dp)
                        .testTag("calTitle"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    textAlign = TextAlign.Center,
                )
                OrbGhost("→", onNext, enabled = !state.busy, modifier = Modifier.testTag("calNext"))
            }
        }
    }
}

@Composable
private fun calendarHeaderRestart(
    state: CalScreenState,
    onDay: (LocalDate) -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onMode: (CalMode) -> Unit,
    compact: Boolean,
    onHome: () -> Unit,
    onToday: () -> Unit,
    onRefresh: () -> Unit
) {
    CalendarHeader(state, onMode, onPrev, onNext, onBack, onDay, compact, onHome, onToday, onRefresh)
}

@Composable
private fun CalendarActions(busy: Boolean, onToday: () -> Unit, onRefresh: () -> Unit) {
    // Today and Refresh are both disabled while busy, so a reload cannot be started twice.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While busy, this button's label switches to the loading text as well as being disabled.
        OrbQuiet(
            if (busy) "Загрузка…" else "Сегодня",
            onClick = onToday,
            enabled = !busy,
            modifier = Modifier.testTag("calToday"),
        )
        OrbGhost(
            "Обновить",
            onClick = onRefresh,
            enabled = !busy,
            modifier = Modifier.testTag("calReload"),
        )
    }
}

@Composable
private fun calendarActionsRestart(busy: Boolean, onToday: () -> Unit, onRefresh: () -> Unit) {
    CalendarActions(busy, onToday, onRefresh)
}

// The mode pills in display order, each with its label.
private val CalendarModeOptions = listOf(CalMode.MONTH to "Месяц", CalMode.WEEK to "Неделя", CalMode.LIST to "Список")

@Composable
private fun CalendarModes(state: CalScreenState, onMode: (CalMode) -> Unit) {
    // indexOfFirst returns -1 when the current mode has no matching option, and coerceAtLeast(0)
    // then highlights the first pill instead of passing an invalid index.
    OrbPills(
        options = CalendarModeOptions,
        selected = CalendarModeOptions.indexOfFirst { it.first == state.mode }.coerceAtLeast(0),
        label = { CalendarModeOptions[it].second },
        onSelect = { i -> onMode(CalendarModeOptions[i].first) },
        enabled = !state.busy,
        modifier = Modifier.padding(top = 10.dp),
    )
}

@Composable
private fun calendarModesRestart(state: CalScreenState, onMode: (CalMode) -> Unit) {
    CalendarModes(state, onMode)
}

/*
 * Draws the calendar legend as a wrapping row of small colored dots with labels, taken either from
 * the loaded operations' clinics or from a fixed list of event types.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CalendarLegend(state: CalScreenState) {
    // С операциями — по одной клинике на каждый цвет полоски,
    // без них — типы событий с их цветами.
    val entries: List<Pair<String, Color>> = if (state.hasOps) {
        // distinctBy keeps only the first operation for each stripe color, so clinics sharing a
        // color show one name. A blank clinic gets a placeholder label. If ops is null the legend
        // is empty even when hasOps is true.
        state.ops?.ops.orEmpty().distinctBy { CalColors.stripeOf(it) }.map { op ->
            op.clinic.ifBlank { "Клиника не указана" } to CalColors.stripeOf(op)
        }
    } else {
        listOf("Приём" to "visit", "Поездка" to "trip", "Выступление" to "talk", "Личное" to "personal")
            .map { (label, kind) -> label to CalColors.kind.getValue(kind) }
    }
    // Entries wrap onto new lines when they run out of width.
    FlowRow(
        modifier = Modifier.testTag("calendarLegend"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        entries.forEach { (label, color) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(6.dp).background(color, CircleShape))
                Text(label, color = Orb.textMut, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun calendarLegendRestart(state: CalScreenState) {
    CalendarLegend(state)
}

/*
 * Renders two parts of a calendar screen: an agenda covering 91 days from the state's anchor, and
 * a status block about data age and the offline copy. The agenda shows operation days when the
 * state has operations and event days otherwise, never both. The status text depends on the
 * offline flag and on which PreviousCopy case applies.
 */
@Composable
private fun UpcomingAgenda(state: CalScreenState, onOperation: (String) -> Unit, prepare: (suspend (CalOp, JSONObject) -> JSONObject)?) {
    val anchor = state.anchor
    // The horizon is inclusive, so with an anchor of 1 March, days through 31 May qualify.
    val horizon = anchor.plusDays(91L)
    val window = if (state.hasOps) state.filteredOps else state.window
    // A missing window, or one that does not span anchor through horizon, shows the hint unless a
    // load is running.
    val complete = window != null && window.covers(anchor, horizon)
    if (!complete && !state.busy) {
        Text("Доступна часть периода. Нажмите «Обновить», чтобы загрузить весь список.", modifier = Modifier.testTag("listIncomplete"), color = Orb.textDim, fontSize = 13.sp)
    }
    // Without a window only the hint can appear, and nothing below runs.
    if (window == null) return
    val include = { day: LocalDate -> day >= anchor && day <= horizon }
    // Duplicate dates collapse, so each in-range date gives one DayBlock in ascending order.
    val opGroups = if (state.hasOps) window.ops.map { it.date }.filter(include).distinct().sorted() else emptyList()
    val eventGroups = if (state.hasOps) emptyMap() else CalendarLogic.upcomingEvents(window, anchor, horizon)
    // The empty message needs full coverage, so a partial window never claims there is nothing.
    if (complete && opGroups.isEmpty() && eventGroups.isEmpty()) {
        Text(if (state.hasOps) "Операций нет" else "Дел нет", modifier = Modifier.testTag("noEvents"), color = Orb.textDim)
    }
    opGroups.forEach { day -> DayBlock(state, day, null, onOperation, prepare) }
    eventGroups.forEach { (day, events) ->
        Column(modifier = Modifier.fillMaxWidth().testTag("day-$day"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(CalendarLogic.dayTitle(day).replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.ExtraBold)
            events.forEach { event -> EventCard(event, day) }
        }
    }
}

@Composable
private fun upcomingAgendaRestart(
    state: CalScreenState,
    onOpen: (String) -> Unit,
    onRun: suspend (CalOp, JSONObject) -> JSONObject
) {
    // state, onOpen and onRun go straight to UpcomingAgenda.
    UpcomingAgenda(state, onOpen, onRun)
}

@Composable
private fun FeedStatus(window: CalWindow, offline: Boolean, saved: Boolean, copy: PreviousCopy, nowMs: Long, tag: String, checking: Boolean = false) {
    // The age text is computed once and shared by both the offline banner and the updated line.
    val age = CalendarLogic.updatedText(window.generated, nowMs)
    if (offline) {
        OrbBanner(if (checking) "Сохранённая копия ($age)." else "Нет связи — показана последняя сохранённая загрузка ($age).", OrbTone.WARN, Modifier.testTag("${tag}Offline"))
    } else {
        Text(age.replaceFirstChar { it.uppercase() }, modifier = Modifier.testTag("${tag}Updated"), color = Orb.textDim, fontSize = 13.sp)
        // When saved is set, no warning about unsaved fresh data is shown.
        if (!saved) {
            // The stamp is used only in the Readable note, and a missing savedAtMs gives the
            // unknown-time phrase.
            val stamp = if (copy is PreviousCopy.Readable) copy.savedAtMs?.let { "сохранена ${CalendarLogic.timeText(Instant.ofEpochMilli(it), nowMs)}" } ?: "время сохранения неизвестно" else ""
            val note = when (copy) {
                is PreviousCopy.Readable -> "Свежие данные не сохранены. Без связи доступна прежняя копия ($stamp)."
                PreviousCopy.Locked -> "Свежие данные не сохранены. Доступность прежней копии не удалось проверить без отпечатка."
                PreviousCopy.Unavailable -> "Свежие данные не сохранены. Читаемой копии для работы без связи нет."
            }
            Text(note, color = Orb.err, fontSize = 13.sp)
        }
    }
}

@Composable
private fun feedStatusRestart(
    window: CalWindow,
    offline: Boolean,
    saved: Boolean,
    previousCopy: PreviousCopy,
    nowMs: Long,
    tag: String,
    checking: Boolean
) {
    // offline, saved and checking are all Booleans, so their positions here must match the
    // order FeedStatus expects.
    FeedStatus(window, offline, saved, previousCopy, nowMs, tag, checking)
}

/*
 * Renders one calendar date inside a Compose column: a heading that depends on the view mode, then
 * either a notice that nothing is loaded or the date's operation cards followed by its event
 * cards. Events come from the passed window through CalendarLogic.eventsOn, and operations come
 * from the state's filtered operations window through OpsLogic.opsOn. The onOperation and prepare
 * callbacks are handed down to each OpCard, and a null prepare also hides the operating-day heading.
 * Test tags mark the day, noData and noEvents cases.
 */
// Draws the block for one date: its header, its operations and its events,
// or a note when nothing has been loaded for it.
@Composable
private fun DayBlock(state: CalScreenState, date: LocalDate, window: CalWindow?,
    onOperation: (String) -> Unit, prepare: (suspend (CalOp, JSONObject) -> JSONObject)?) {
    Column(
        Modifier.fillMaxWidth().testTag("day-$date"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val isToday = (date == state.today)
        // Week and list modes show the short date label, highlighted when it is today. Day mode
        // shows only the "today" label, and only on today.
        if (state.mode == CalMode.WEEK || state.mode == CalMode.LIST) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    CalendarLogic.dayShort(date), color = if (isToday) Orb.glow else Orb.text,
                    fontSize = 15.sp, fontWeight = FontWeight.ExtraBold
                )
                if (isToday) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "сегодня",
                        Modifier.clip(RoundedCornerShape(40.dp)).background(Orb.glow)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        color = Orb.onAcc, fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        } else if (isToday && state.mode == CalMode.DAY) {
            Text("сегодня", color = Orb.glow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // covers(date, date) checks that the loaded range includes this single date. A null window
        // counts as not loaded.
        val hasEvents = (window != null && window.covers(date, date))
        // Operations are only taken from a loaded window that covers this date.
        val opsWindow = state.filteredOps?.takeIf { it.covers(date, date) }
        val hasOps = (opsWindow != null)
        if (!hasEvents && !hasOps) {
            // Operations mode takes precedence over the general offline flag. For example, with
            // hasOps true and opsOffline false, the refresh hint is shown even when offline is
            // true.
            val message = if (state.hasOps && state.opsOffline)
                "Без связи: за этот день нет сохранённого плана."
            else if (state.hasOps)
                "План за этот день ещё не загружен — нажмите «Обновить»."
            else if (state.offline)
                "Без связи: за этот день сохранённых дел нет."
            else "За этот день дела ещё не загружены — нажмите «Обновить»."
            Text(
                message, color = Orb.textDim, fontSize = 14.sp,
                modifier = Modifier.testTag("noData")
            )
            // Returning early skips the empty-day note, the cards and the week divider when
            // nothing is loaded.
            return@Column
        }
        // window!! cannot fail here because hasEvents already required a non-null window.
        val events = (if (hasEvents) CalendarLogic.eventsOn(window!!, date, state.mode) else emptyList())
        val ops = opsWindow?.let { OpsLogic.opsOn(it, date) } ?: emptyList()
        // This case is loaded but empty, as opposed to not loaded. The heading and the week
        // divider still follow.
        if (events.isEmpty() && ops.isEmpty()) {
            Text(
                if (state.hasOps) "Операций нет" else "Дел нет",
                color = Orb.textDim, fontSize = 14.sp,
                modifier = Modifier.testTag("noEvents")
            )
        }
        if (state.hasOps && prepare != null) OperatingDayHeading(ops)
        // Keying by opId keeps each OpCard's composition state tied to its operation when the list
        // changes or reorders.
        ops.forEach { op -> key(op.opId) { OpCard(op, onOperation, state.editSchedule, prepare) } }
        events.forEach { e -> EventCard(e, date) }
        // Week mode ends each day with a 1dp line that separates consecutive days.
        if (state.mode == CalMode.WEEK) Box(
            Modifier.fillMaxWidth().height(1.dp).background(Orb.line)
        )
    }
}

@Composable
private fun dayBlockRestart(
    state: CalScreenState,
    date: LocalDate,
    window: CalWindow,
    onOpClick: (String) -> Unit,
    onOp: suspend (CalOp, JSONObject) -> JSONObject
) {
    DayBlock(state, date, window, onOpClick, onOp)
}

/*
 * Renders a single calendar event as a card: a colored side stripe, a header row with a kind dot,
 * a kind and time line and an optional private badge, then title, place and note lines. Colors
 * come from CalColors, text from the event and CalendarLogic, and styling from the Orb constants.
 * The "event" and "private" test tags mark the card and the badge.
 */
// Draws one calendar event as a colored stripe, a header line and details.
@Composable
private fun EventCard(event: CalEvent, date: LocalDate) {
    // The Row's height is set to its intrinsic minimum so the stripe's fillMaxHeight stretches
    // exactly to the height of the text column beside it.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(Orb.RM))
            .background(Orb.surface2)
            .border(1.dp, Orb.line, RoundedCornerShape(Orb.RM))
            .testTag("event"),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(CalColors.stripeOf(event)),
        )
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The dot's color comes from CalColors.kindOf, while the stripe's color comes from
            // stripeOf.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(CalColors.kindOf(event)))
                Spacer(Modifier.width(8.dp))
                // Blank parts are dropped before joining, so kindT "X" with time "10:00" gives "X
                // · 10:00", a blank kindT gives just "10:00", and two blank parts give an empty
                // line.
                val line = listOf(event.kindT, CalendarLogic.timeText(event, date))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                // weight(1f) gives the header text all the leftover width, which keeps the private
                // badge pinned to the row's end.
                Text(
                    line, Modifier.weight(1f),
                    color = Orb.textMut, fontSize = 13.sp, lineHeight = 18.sp,
                )
                if (event.isPrivate()) {
                    Spacer(Modifier.width(8.dp))
                    // When labelT is blank, the badge shows the fixed fallback text, and maxLines
                    // = 1 keeps the pill on one line.
                    Text(
                        event.labelT.ifBlank { "Частная" },
                        Modifier
                            .clip(RoundedCornerShape(40.dp))
                            .background(Orb.errBg)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .testTag("private"),
                        color = Orb.err, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                }
            }
            // Each detail line is emitted only when it is non-blank, and spacedBy adds space only
            // between emitted children, so missing fields leave no gaps.
            if (event.title.isNotBlank()) {
                Text(event.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // takeIf yields null for a blank place string, so let skips the Text entirely.
            CalendarLogic.whereText(event).takeIf { it.isNotBlank() }?.let {
                Text(it, color = Orb.textMut, fontSize = 14.sp)
            }
            if (event.note.isNotBlank()) {
                Text(event.note, color = Orb.textDim, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun eventCardRestart(event: CalEvent, date: LocalDate) {
    EventCard(event, date)
}

/*
 * Renders one calendar operation as a card: a thin colored stripe on the left, and beside it a
 * column with a header row, the patient, the operation volume, the location, a status note and
 * action buttons. Each text row is drawn only when its field is non-blank, and every action is
 * tied to a non-blank opId. The caller owns all behavior through callbacks: openExtCard gets the
 * opId, onChangeSchedule gets the whole op, and onSetOperatingDay is handed unchanged to
 * OperatingDayButton. A null callback simply hides its button.
 */
// Draws one operation card with its stripe, title, status, patient and action buttons.
@Composable
private fun OpCard(op: CalOp, openExtCard: (String) -> Unit,
                   onChangeSchedule: ((CalOp) -> Unit)?,
                   onSetOperatingDay: (suspend (CalOp, JSONObject) -> JSONObject)?) {
    val cancelled = op.cancelled
    // A cancelled op is drawn at 0.6 opacity on the stripe, name and volume, while the headline,
    // location and note keep their own muted colors.
    val alpha = if (cancelled) 0.6f else 1f
    // IntrinsicSize.Min fixes the row's height to its content, so the stripe's fillMaxHeight
    // stretches exactly to the column's height instead of to whatever height constraint the parent
    // passes down.
    Row(
        Modifier.fillMaxWidth()
            .height(IntrinsicSize.Min)        // полоса на полную высоту карточки
            .clip(RoundedCornerShape(Orb.RM))
            .background(Orb.surface2)
            .border(1.dp, Orb.line, RoundedCornerShape(Orb.RM))
            .testTag("op")
    ) {
        Box(
            Modifier.width(4.dp).fillMaxHeight()
                .background(CalColors.stripeOf(op).copy(alpha = alpha))
        )
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OperationDot(op, Modifier.size(9.dp))
                Spacer(Modifier.width(8.dp))
                // weight(1f) makes the headline take only the width left over, so the status pill
                // keeps its natural width at the right edge. The pill has wrapping disabled and
                // one line, so a long status is cut off instead of wrapping.
                Text(
                    OpsLogic.headLine(op),
                    color = Orb.textMut, fontSize = 13.sp, lineHeight = 18.sp,
                    modifier = Modifier.weight(1f)
                )
                // статус операции
                if (op.status.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    // statusOf returns a text color and a background color, unpacked here for the
                    // pill.
                    val (fg, bg) = CalColors.statusOf(op)
                    Text(op.status,
                        color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(40.dp)).background(bg)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .testTag("opStatus"))
                }
            }
            // The name is still shown when opId is blank, but the clickable is disabled, so
            // tapping it does nothing.
            if (op.person.isNotBlank()) {
                // имя пациента открывает его карточку
                Text(
                    op.person,
                    color = Orb.text.copy(alpha = alpha),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textDecoration = if (cancelled) TextDecoration.LineThrough else null,
                    modifier = Modifier.fillMaxWidth()
                        .clickable(
                            enabled = op.opId.isNotBlank(),
                            onClickLabel = "Открыть карточку пациентки",
                            onClick = { openExtCard(op.opId) }
                        )
                        .padding(vertical = 6.dp)
                )
            }
            if (op.volume.isNotBlank())
                Text(
                    op.volume,
                    color = Orb.text.copy(alpha = alpha),
                    fontSize = 14.sp, lineHeight = 19.sp
                )
            // The location line is computed once and then hidden when the result is blank.
            val whereText = OpsLogic.whereLine(op)
            if (whereText.isNotBlank()) Text(whereText, color = Orb.textMut, fontSize = 14.sp)
            // заметка к статусу
            if (op.statusNote.isNotBlank()) Text(op.statusNote, color = Orb.textDim, fontSize = 13.sp,
                modifier = Modifier.testTag("opNote"))
            // явный переход к карточке пациента — та же openExtCard, что по тапу на ФИО.
            // Без id кнопка скрыта.
            if (op.opId.isNotBlank()) {
                OrbGhost("Открыть карточку", { openExtCard(op.opId) },
                    modifier = Modifier.testTag("opPatient"))
            }
            // операционный день — только для неотменённых операций с id.
            if (onSetOperatingDay != null && op.opId.isNotBlank() && !op.cancelled)
                // The button needs all three: a callback, a non-blank opId and a status that is
                // not cancelled.
                OperatingDayButton(op, onSetOperatingDay)
            // смена расписания — только для запланированных/перенесённых операций
            // с известной ревизией расписания и порядком.
            if (onChangeSchedule != null && OpsLogic.reschedulable(op)) {
                // The status must equal one of the two strings exactly, and both scheduleRevision
                // and order must be non-null. So a planned op that has no order still gets no
                // button.
                OrbGhost("Изменить расписание", { onChangeSchedule(op) })
            }
        }
    }
}

@Composable
private fun opCardRestart(
    op: CalOp,
    onOpId: (String) -> Unit,
    onOpAction: (CalOp) -> Unit,
    onRun: suspend (CalOp, JSONObject) -> JSONObject
) {
    // The suspend onRun is passed on without being called here, and OpCard decides when to run an
    // operation.
    OpCard(op, onOpId, onOpAction, onRun)
}

/**
 * This is not composable, so a click handler can call it; it reads op.opId when called and passes
 * only that string on.
 */
private fun opCardOpIdClick(onOpId: (String) -> Unit, op: CalOp) {
    onOpId(op.opId)
}

