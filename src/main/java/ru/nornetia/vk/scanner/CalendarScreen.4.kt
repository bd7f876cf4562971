/*
 * Builds two calendar control rows: equal-width Today and Refresh buttons, and a pill-shaped
 * switch between month, week and list modes. Neither row keeps state; busy and mode come from the
 * caller, and choices leave only through callbacks.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun CalendarActions(
    busy: Boolean, onToday: () -> Unit, onRefresh: () -> Unit,
) {
    // Weight 1f on both buttons splits the width left after the 10 dp gap equally.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        OrbGhost("Сегодня", onToday, Modifier.weight(1f), enabled = !busy)
        // Busy disables these buttons outright, while the mode pills stay enabled and just drop
        // clicks.
        OrbGhost("Обновить", onRefresh, Modifier.weight(1f).testTag("calRefresh"),
                 enabled = !busy)
    }
}

// Mode switching is ignored while the calendar is busy.
@Composable
private fun CalendarModes(state: CalScreenState, onModeChange: (CalMode) -> Unit) {
    // A 50 percent corner radius rounds both ends fully; clip and border share this shape so they
    // line up.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(Orb.surface2)
            .border(1.dp, Orb.line, shape)
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Selection follows state.mode only, so a pill shows as chosen once the caller updates
        // state.
        OrbPill("Месяц", state.mode == CalMode.MONTH,
                { if (!state.busy) onModeChange(CalMode.MONTH) },
                Modifier.testTag("modeMonth"))
        OrbPill("Неделя", state.mode == CalMode.WEEK,
                { if (!state.busy) onModeChange(CalMode.WEEK) },
                Modifier.testTag("modeWeek"))
        OrbPill("Список", state.mode == CalMode.LIST,
                { if (!state.busy) onModeChange(CalMode.LIST) },
                Modifier.testTag("modeList"))
    }
}
