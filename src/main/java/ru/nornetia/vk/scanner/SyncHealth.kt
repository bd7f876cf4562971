/*
 * Builds a sync status line from the source, its state and, when known, the last response time.
 */
package ru.nornetia.vk.scanner

import java.time.Instant

object SyncHealth {
    /**
     * Fresh means no more than 60 s ahead of now, no more than 120 s behind, and the same day by
     * CalendarLogic.today.
     */
    fun fresh(at: Instant?, now: Instant): Boolean = at != null &&
        !at.isAfter(now.plusSeconds(60)) &&
        !at.isBefore(now.minusSeconds(120)) &&
        CalendarLogic.today(at.toEpochMilli()) == CalendarLogic.today(now.toEpochMilli())

    fun label(source: String, at: Instant?, failed: Boolean, now: Instant = Instant.now()): String {
        // failed takes precedence even when a time is known.
        val state = when {
            failed -> "нет свежего ответа"
            at == null -> "ещё не проверено"
            fresh(at, now) -> "связь подтверждена"
            else -> "нужна сверка"
        }
        val updated = if (at == null) "" else " · ${CalendarLogic.updatedText(at, now.toEpochMilli())} МСК"
        return "$source · $state$updated"
    }
}
