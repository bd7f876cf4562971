package ru.nornetia.vk.scanner

// Всё, что нужно для чтения ленты: сервер, привязка, получение токена и кэш календаря.
class FeedSource(
    val feed: Feed,
    val server: Server,
    val paired: Paired,
    val token: suspend (Boolean) -> String,
    val cache: CalendarCache,
)
