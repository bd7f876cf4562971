/*
 * Private wrappers pass their parameters unchanged and in the same order to the calendar
 * composables, such as CalendarScreen, OpCard, DayBlock and FeedStatus. Two plain click helpers
 * hand an operation's opId to a callback. None of them hold state or compute anything, so what
 * each wrapper renders is exactly what its callee renders. Arguments are passed by position, so
 * the parameter lists must stay in step with the callees' signatures, or lambdas of the same type
 * could be swapped without any error.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.LocalDate
import org.json.JSONObject

// Restart helpers: each one calls its composable again with the arguments it was first given.

@Composable
private fun opCardRestart(
    op: CalOp,
    onOpId: (String) -> Unit,
    onOpAction: (String) -> Unit,
    onRun: suspend (CalOp, JSONObject) -> JSONObject
) {
    // The suspend onRun is passed on without being called here, and OpCard decides when to run an
    // operation.
    OpCard(op, onOpId, onOpAction, onRun)
}

@Composable
private fun calendarModesRestart(state: CalScreenState, onMode: (CalMode) -> Unit) {
    CalendarModes(state, onMode)
}

/**
 * This is not composable, so a click handler can call it; it reads op.opId when called and passes
 * only that string on.
 */
private fun opCardOpIdClick1(onOpId: (String) -> Unit, op: CalOp) {
    onOpId(op.opId)
}

/**
 * Behaves the same as opCardOpIdClick1: the callback receives op.opId and nothing else.
 */
private fun opCardOpIdClick2(onOpId: (String) -> Unit, op: CalOp) {
    onOpId(op.opId)
}

@Composable
private fun calendarScreenRestart(
    state: CalScreenState,
    onFilter: (OpsFilter) -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onMode: (CalMode) -> Unit,
    scrollState: ScrollState,
    flag: Boolean,
    onMenu: (String) -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit,
    onSelect: (String) -> Unit,
    onOp: suspend (CalOp, JSONObject) -> JSONObject
) {
    // All fifteen arguments are passed by position, and onAction1 to onAction7 are all () -> Unit,
    // so the compiler cannot catch two of them being swapped.
    CalendarScreen(
        state, onFilter, onAction1, onAction2, onAction3, onAction4, onAction5, onMode, scrollState, flag,
        onMenu, onAction6, onAction7, onSelect, onOp
    )
}

@Composable
private fun calendarActionsRestart(flag: Boolean, onFirst: () -> Unit, onSecond: () -> Unit) {
    CalendarActions(flag, onFirst, onSecond)
}

@Composable
private fun calendarHeaderRestart(
    state: CalScreenState,
    onFilter: (OpsFilter) -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onMode: (CalMode) -> Unit,
    flag: Boolean,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit
) {
    CalendarHeader(state, onFilter, onAction1, onAction2, onAction3, onMode, flag, onAction4, onAction5, onAction6)
}

@Composable
private fun calendarLegendRestart(state: CalScreenState) {
    CalendarLegend(state)
}

@Composable
private fun eventCardRestart(event: CalEvent, date: LocalDate) {
    EventCard(event, date)
}

@Composable
private fun upcomingAgendaRestart1(
    state: CalScreenState,
    onOpen: (String) -> Unit,
    onRun: suspend (CalOp, JSONObject) -> JSONObject
) {
    // Same forwarding as upcomingAgendaRestart2, with state, onOpen and onRun going straight to
    // UpcomingAgenda.
    UpcomingAgenda(state, onOpen, onRun)
}

@Composable
private fun upcomingAgendaRestart2(
    state: CalScreenState,
    onOpen: (String) -> Unit,
    onRun: suspend (CalOp, JSONObject) -> JSONObject
) {
    UpcomingAgenda(state, onOpen, onRun)
}

@Composable
private fun opsFilterMenuRestart(
    title: String,
    label: String,
    options: List<String>,
    modifier: Modifier,
    onSelect: (String) -> Unit
) {
    OpsFilterMenu(title, label, options, modifier, onSelect)
}

@Composable
private fun opsFiltersRestart(state: CalScreenState, onFilter: (OpsFilter) -> Unit) {
    OpsFilters(state, onFilter)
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

@Composable
private fun feedStatusRestart(
    window: CalWindow,
    isLoading: Boolean,
    hasError: Boolean,
    previousCopy: PreviousCopy,
    timestamp: Long,
    statusText: String,
    isUpdating: Boolean
) {
    // isLoading, hasError and isUpdating are all Booleans, so their positions here must match the
    // order FeedStatus expects.
    FeedStatus(window, isLoading, hasError, previousCopy, timestamp, statusText, isUpdating)
}
