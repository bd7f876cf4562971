/*
 * Suspending callback awaiting refreshToday with default arguments, needing a coroutine.
 */
package ru.nornetia.vk.scanner

private class Root41RefreshTodayAction(val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.refreshToday()
    }
}
