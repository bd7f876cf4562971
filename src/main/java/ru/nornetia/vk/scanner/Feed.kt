/*
 * Lists the two calendar feeds with their request paths and titles; parse sends MY responses to
 * CalendarLogic and every other feed to OpsLogic.
 */
package ru.nornetia.vk.scanner

// Лента календаря: путь запроса и заголовок.
enum class Feed(val path: String, val title: String) {
    MY("/api/v1/calendar/my", "Мой календарь"),
    OPS("/api/v1/calendar/ops", "План операций");

    // Разбор ответа парсером, соответствующим ленте.
    fun parse(raw: String): CalWindow =
        if (this == MY) CalendarLogic.parse(raw) else OpsLogic.parse(raw)
}
