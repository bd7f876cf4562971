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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

@Composable
fun CalendarScreen(
    st: CalScreenState,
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
                    st, onMode, onPrev, onNext, onBack, onDay, compact, onHome, onToday, onRefresh,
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
                if (st.mode == CalMode.MONTH) {
                    Text(
                        CalendarLogic.dayTitle(st.anchor).replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                if (onAddEvent != null) {
                    // The button stays disabled while a load is in progress.
                    OrbPrimary("Добавить дело", onAddEvent, enabled = !st.busy)
                }
                // Filters appear only when operations exist and a handler was supplied.
                if (st.hasOps && onOpsFilter != null) {
                    OpsFilters(st, onOpsFilter)
                }
                if (st.busy) {
                    // The checking flag switches the text between a server-reconciliation message
                    // and a generic loading message.
                    Text(
                        if (checking) "Сверяю план с сервером…" else "Загружаю…",
                        color = Orb.textMut, fontSize = 14.sp,
                    )
                }
                // The calendar and the operation feed each carry their own status line.
                st.window?.let {
                    FeedStatus(it, st.offline, st.saved, st.previousCopy, st.nowMs, "cal")
                }
                st.ops?.let {
                    // Only the operation feed's status line receives the checking flag.
                    FeedStatus(it, st.opsOffline, st.opsSaved, st.opsPreviousCopy, st.nowMs, "ops", checking)
                }
                // One error banner per note.
                st.notes.forEach { OrbBanner(it, OrbTone.ERR, Modifier.testTag("feedError")) }
                // List mode replaces the per-day blocks with one agenda.
                if (st.mode == CalMode.LIST) {
                    UpcomingAgenda(st, onOperation, prepare)
                } else {
                    // Week mode renders every day that visibleDays returns for the anchor. Day and
                    // month modes render only the anchor day.
                    val days = if (st.mode == CalMode.WEEK) CalendarLogic.visibleDays(st.mode, st.anchor)
                               else listOf(st.anchor)
                    days.forEach { day -> DayBlock(st, day, st.window, onOperation, prepare) }
                }
                // The footer wording depends on hasOps: operations are read-only here, while
                // ordinary entries are edited in the web calendar.
                Text(
                    if (st.hasOps) "Только чтение: изменить операцию можно на компьютере, в плане операций ВК."
                    else "Существующие дела можно изменить в веб-календаре Ординаторской.",
                    color = Orb.textDim, fontSize = 12.sp,
                )
            }
        }
    }
}
