/*
 * Pairs a calendar window with offline and saved flags; previousCopy defaults to Unavailable.
 */
package ru.nornetia.vk.scanner

class CalendarView(
    val window: CalWindow,
    val offline: Boolean,
    val saved: Boolean,
    val previousCopy: PreviousCopy = PreviousCopy.Unavailable,
)
