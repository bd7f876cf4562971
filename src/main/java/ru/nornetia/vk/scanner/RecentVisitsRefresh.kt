/*
 * Loads the next recent-visits page on the IO dispatcher through RecentVisitsLoader, then passes
 * it to the activity on the caller's dispatcher.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecentVisitsRefresh(
    private val activity: StaffActivity,
    private val token: String,
    private val recentVisits: VisitPage,
) {
    suspend fun run() {
        val page = withContext(Dispatchers.IO) {
            RecentVisitsLoader(activity, token, recentVisits).load()
        }
        activity.setRecent(page)
    }
}
