/*
 * Draws the calendar legend as a wrapping row of small colored dots with labels, taken either from
 * the loaded operations' clinics or from a fixed list of event types.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
