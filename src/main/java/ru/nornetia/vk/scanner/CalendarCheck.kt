/*
 * Holds a from/to pair of strings and a count, with no logic of its own.
 */
package ru.nornetia.vk.scanner

data class CalendarCheck(
    val from: String,
    val to: String,
    val count: Int,
)
