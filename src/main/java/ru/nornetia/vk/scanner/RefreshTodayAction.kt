/*
 * Suspending callback awaiting refreshToday with its default arguments on MainActivity.
 */
package ru.nornetia.vk.scanner

private class RefreshTodayAction(val activity: MainActivity) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.refreshToday()
    }
}
