/*
 * Holds one calendar operation with its date already parsed, and derives a display name and a
 * cancelled flag from its text fields.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

/**
 * Операция для показа в календаре, с уже разобранной датой.
 */
data class CalOp(
    val opId: String,
    val date: LocalDate,
    val order: Int?,         // null — нет номера
    val clinic: String,
    val volume: String,
    val pay: String,
    val status: String,
    val statusNote: String,
    val surname: String,
    val initials: String,
    val time: String = "",
    val clinicId: String = "",
    val scheduleRevision: Int? = null,
) {
    /** Фамилия и инициалы через пробел; пустые части пропускаются. */
    val person: String
        get() = listOf(surname, initials).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * True only when status equals this exact word; a different case or surrounding spaces count
     * as not cancelled.
     */
    val cancelled: Boolean get() = status == OpsLogic.CANCELLED
}
