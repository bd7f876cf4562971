package ru.nornetia.vk.scanner

// Итог чтения одной ленты календаря: представление и/или ошибка.
class FeedOutcome(
    val view: CalendarView?,
    val error: ApiException?,
)
