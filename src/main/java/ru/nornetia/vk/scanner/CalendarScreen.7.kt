/*
 * Renders one calendar date inside a Compose column: a heading that depends on the view mode, then
 * either a notice that nothing is loaded or the date's operation cards followed by its event
 * cards. Events come from the passed window through CalendarLogic.eventsOn, and operations come
 * from the state's filtered operations window through OpsLogic.opsOn. The onAction and onOp
 * callbacks are handed down to each OpCard, and a null onOp also hides the operating-day heading.
 * Test tags mark the day, noData and noEvents cases.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

// Draws the block for one date: its header, its operations and its events,
// or a note when nothing has been loaded for it.
@Composable
private fun DayBlock(state: CalScreenState, date: LocalDate, window: CalWindow?,
    onAction: (String) -> Unit, onOp: (suspend (CalOp, JSONObject) -> JSONObject)?) {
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
        if (state.hasOps && onOp != null) OperatingDayHeading(ops)
        // Keying by opId keeps each OpCard's composition state tied to its operation when the list
        // changes or reorders.
        ops.forEach { op -> key(op.opId) { OpCard(op, onAction, state.editSchedule, onOp) } }
        events.forEach { e -> EventCard(e, date) }
        // Week mode ends each day with a 1dp line that separates consecutive days.
        if (state.mode == CalMode.WEEK) Box(
            Modifier.fillMaxWidth().height(1.dp).background(Orb.line)
        )
    }
}
