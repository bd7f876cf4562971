/*
 * Inbox filters with display labels; DECISION also covers the "replacement" status, and DONE tests
 * the done_today flag instead of the status.
 */
package ru.nornetia.vk.scanner

enum class InboxFilter(val label: String) {
    NEW("Новые"),
    REVIEW("На проверке"),
    DECISION("Нужно решение"),
    DONE("Обработано сегодня");

    fun includes(value: InboxDocument): Boolean =
        when (this) {
            NEW -> value.status == "new"
            REVIEW -> value.status == "review"
            DECISION -> value.status in setOf("decision", "replacement")
            DONE -> value.doneToday
        }
}
