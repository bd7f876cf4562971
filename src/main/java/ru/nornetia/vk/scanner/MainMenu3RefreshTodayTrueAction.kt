/*
 * Suspending callback that awaits refreshToday(true), so it needs a coroutine.
 */
package ru.nornetia.vk.scanner

private class MainMenu3RefreshTodayTrueAction(val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.refreshToday(true)
    }
}
