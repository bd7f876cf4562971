/*
 * Fetches today's raw calendar from the MY feed of the paired server and parses it into a calendar
 * window.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

class RefreshTodayOrdWindow(
    private val today: LocalDate,
    private val paired: Paired,
    private val activity: MainActivity,
    private val automatic: Boolean,
) {
    suspend operator fun invoke(): CalWindow {
        val api = ApiClient(paired.baseUrl, activity.transport)
        // Automatic runs need a valid stored ORD pass or throw token_invalid; manual runs call
        // ordToken with fresh set to false.
        val ord = if (automatic) activity.ordPass.valid() ?: throw ApiException("token_invalid") else activity.ordToken(paired, false)
        return CalendarLogic.parse(api.calendarRaw(ord, today, 1, Feed.MY))
    }
}
