package ru.nornetia.vk.scanner

import java.time.Instant
import java.time.LocalDate

/**
 * Окно кэша: диапазон дат [from]..[to], время формирования, события и операции.
 */
data class CalWindow(
    val from: LocalDate,
    val to: LocalDate,
    val generated: Instant?,
    val events: List<CalEvent>,
    val ops: List<CalOp> = emptyList(),
) {
    /** Лежит ли отрезок a..b целиком внутри окна. */
    fun covers(a: LocalDate, b: LocalDate): Boolean =
        !a.isBefore(from) && !b.isAfter(to)
}
