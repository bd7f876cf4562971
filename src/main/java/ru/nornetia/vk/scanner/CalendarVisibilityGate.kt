/*
 * Tickets from ticket() are accepted only in the foreground and only until a later pause or
 * invalidate raises the generation.
 */
package ru.nornetia.vk.scanner

class CalendarVisibilityGate {
    private var foreground = false
    private var generation = 0L

    fun resume() {
        foreground = true
    }

    fun pause() {
        foreground = false
        invalidate()
    }

    fun invalidate() {
        generation += 1
    }

    fun ticket(): Long = generation

    fun accepts(ticket: Long): Boolean =
        foreground && ticket == generation
}
