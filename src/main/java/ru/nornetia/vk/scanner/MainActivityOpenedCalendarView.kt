/*
 * Opens a single feed through OrdCore from the source's pairing, token and cache, never forcing a
 * reload, and prompts for the fingerprint naming that feed.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

suspend fun MainActivity.openedCalendarView(
    source: FeedSource,
    feed: Feed,
    position: CalendarPosition,
    anchor: LocalDate,
): CalendarView? = OrdCore.openCalendar(
    source.paired,
    source.token,
    transport,
    source.cache,
    feed = feed,
    mode = position.mode,
    anchor = anchor,
    refresh = refreshCalendarOnResume,
    askFingerprint = { openedCalendarAllowed(source, feed) },
)
