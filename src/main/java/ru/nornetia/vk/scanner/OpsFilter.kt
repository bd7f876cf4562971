/*
 * Narrows a calendar window's operations by clinic and status, with each null field leaving that
 * criterion open.
 */
package ru.nornetia.vk.scanner

// Фильтр операций по клинике и статусу; null — без ограничения.
data class OpsFilter(val clinic: String? = null, val status: String? = null) {
    /** Оставляет в окне только подходящие операции; без фильтра возвращает окно как есть. */
    fun applyTo(window: CalWindow?): CalWindow? = when {
        // A null window or an empty filter returns the same instance and makes no copy; otherwise
        // only ops are replaced.
        window == null || (clinic == null && status == null) -> window
        else -> window.copy(
            ops = window.ops.filter { op ->
                (clinic == null || op.clinic == clinic) &&
                    (status == null || op.status == status)
            }
        )
    }
}
