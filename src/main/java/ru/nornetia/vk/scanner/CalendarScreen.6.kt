/*
 * Renders two parts of a calendar screen: an agenda covering 91 days from the state's anchor, and
 * a status block about data age and the offline copy. The agenda shows operation days when the
 * state has operations and event days otherwise, never both. The status text depends on the
 * offline flag and on which PreviousCopy case applies.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

@Composable
private fun UpcomingAgenda(state: CalScreenState, onMessage: (String) -> Unit, request: suspend (CalOp, JSONObject?) -> JSONObject) {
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
    opGroups.forEach { day -> DayBlock(state, day, onOpen = null, onMessage = onMessage, request = request) }
    eventGroups.forEach { (day, events) ->
        Column(modifier = Modifier.fillMaxWidth().testTag("day-$day"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(CalendarLogic.dayTitle(day).replaceFirstChar { it.uppercase() }, fontWeight = FontWeight.ExtraBold)
            events.forEach { event -> EventCard(event, day) }
        }
    }
}

@Composable
private fun FeedStatus(window: CalWindow, offline: Boolean, hidePrevious: Boolean, copy: PreviousCopy, nowMs: Long, tag: String, saved: Boolean = false) {
    // The age text is computed once and shared by both the offline banner and the updated line.
    val age = CalendarLogic.updatedText(window.generated, nowMs)
    if (offline) {
        OrbBanner(if (saved) "Сохранённая копия ($age)." else "Нет связи — показана последняя сохранённая загрузка ($age).", OrbTone.WARN, Modifier.testTag("${tag}Offline"))
    } else {
        Text(age.replaceFirstChar { it.uppercase() }, modifier = Modifier.testTag("${tag}Updated"), color = Orb.textDim, fontSize = 13.sp)
        // When hidePrevious is set, no warning about unsaved fresh data is shown.
        if (!hidePrevious) {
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
