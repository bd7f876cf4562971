/*
 * Calendar position; anchor gives today in LIST mode, otherwise the selected day.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

data class CalendarPosition(
    val feed: Feed,
    val mode: CalMode,
    val selectedDay: LocalDate,
) {
    fun anchor(today: LocalDate): LocalDate =
        if (mode == CalMode.LIST) today else selectedDay
}
