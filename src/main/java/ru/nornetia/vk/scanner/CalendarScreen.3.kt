/*
 * Builds the top of a calendar screen from a CalScreenState: a title row, then either a carded
 * month view or mode pills, actions and a range title. Every button only reports through the
 * callbacks passed in, so the caller owns the state and decides what each tap does. The busy flag
 * disables mode switching, the Today and Refresh actions and the arrows together, so no new
 * request can start while one is in progress. Error text appears only in the month card, through
 * the legend.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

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
            // Order inside the card is modes, actions, grid, then legend, so an error message sits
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
private fun CalendarModes(state: CalScreenState, onMode: (CalMode) -> Unit) {
    // indexOfFirst returns -1 when the current mode has no matching option, and coerceAtLeast(0)
    // then highlights the first pill instead of passing an invalid index.
    OrbPills(
        options = CalendarModes,
        selected = CalendarModes.indexOfFirst { it.first == state.mode }.coerceAtLeast(0),
        label = { CalendarModes[it].second },
        onSelect = { i -> onMode(CalendarModes[i].first) },
        enabled = !state.busy,
        modifier = Modifier.padding(top = 10.dp),
    )
}

@Composable
private fun CalendarLegend(state: CalScreenState) {
    // With a null error the legend draws nothing.
    if (state.error != null) {
        Text(
            state.error,
            color = Orb.danger,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
        )
    }
}
