/*
 * Holds one calendar event as plain values. lastDay gives the inclusive end of its date range, and
 * isPrivate marks private entries by label.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

/** Событие календаря. [dateEnd] == null — однодневное; иначе диапазон
 *  [date..dateEnd]. [clinic] — ключ клиники, [clinicT] — её название.
 *  [label] == "private" — личное событие. */
data class CalEvent(
    val id: String,
    val kind: String,
    val kindT: String,
    val title: String,
    val date: LocalDate,
    val dateEnd: LocalDate?,
    val timeFrom: String,
    val timeTo: String,
    val clinic: String,
    val clinicT: String,
    val place: String,
    val note: String,
    val label: String,
    val labelT: String,
) {
    /**
     * A single-day event, where dateEnd is null, ends on date itself.
     */
    val lastDay: LocalDate get() = dateEnd ?: date
    fun isPrivate(): Boolean = label == "private"
}
