package ru.nornetia.vk.scanner

/** Одна страница результатов поиска. */
data class DirectoryPage(val rows: List<PersonRow>, val more: Boolean)
