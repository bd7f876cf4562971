/*
 * Suspending callback that awaits refreshToday(true), so it needs a coroutine.
 */
package ru.nornetia.vk.scanner

private class AutomaticRefreshTodayAction(val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.refreshToday(true)
    }
}
