/*
 * Fetches recent visits on the IO dispatcher and passes them to the activity.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadRecentVisits(
    activity: StaffActivity,
    token: String?,
) {
    val visits = withContext(Dispatchers.IO) {
        activity.api.recentVisits(token!!)
    }

    // Runs back on the caller's context after withContext returns.
    activity.setRecent(visits)
}
