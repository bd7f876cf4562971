/*
 * Asks for a fingerprint for the feed's server, then opens the calendar at the mode and day read
 * before the prompt, unless it fails or the activity is hidden.
 */
package ru.nornetia.vk.scanner

private class FeedFingerprintAction(val feed: Feed, val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        val position = CalendarPosition(feed, activity.calMode.value, activity.calendarDay)
        val server = activity.serverOf(feed)
        if (activity.askFingerprint(server, feed.title) && !activity.hidden) activity.loadOpenedCalendar(position)
    }
}
