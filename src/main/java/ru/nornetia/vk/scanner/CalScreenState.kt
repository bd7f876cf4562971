package ru.nornetia.vk.scanner

import java.time.LocalDate

/**
 * Снимок состояния экрана календаря для рендера: окно событий, поток
 * операций, статус кэша и фильтр операций.
 */
class CalScreenState(
    val mode: CalMode,
    val anchor: LocalDate,
    val today: LocalDate,
    val window: CalWindow?,         // окно списка событий (календаря)
    val offline: Boolean,
    val saved: Boolean,
    val busy: Boolean,
    val nowMs: Long = System.currentTimeMillis(),
    // Поток операций. null ⇒ ещё не загружен.
    val ops: CalWindow? = null,
    val opsOffline: Boolean = false,
    val opsSaved: Boolean = true,
    // Есть ли вообще операции (⇒ показывать переключатель списков).
    val hasOps: Boolean = false,
    val notes: List<String> = emptyList(),
    val previousCopy: PreviousCopy = PreviousCopy.Unavailable,
    val opsPreviousCopy: PreviousCopy = PreviousCopy.Unavailable,
    val opsFilter: OpsFilter = OpsFilter(),
    // Обработчик редактирования строки операции; null ⇒ редактирование недоступно.
    val editSchedule: ((CalOp) -> Unit)? = null,
) {
    /** Операции под активным фильтром. */
    val filteredOps: CalWindow? = opsFilter.applyTo(ops)
}
