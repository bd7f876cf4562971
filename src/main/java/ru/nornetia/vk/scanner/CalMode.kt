package ru.nornetia.vk.scanner

/** Режимы вида календаря. */
enum class CalMode { MONTH, DAY, WEEK, LIST }
