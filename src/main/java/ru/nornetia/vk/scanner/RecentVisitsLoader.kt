/*
 * Fetches the following page of recent visits, starting at the given page's next offset.
 */
package ru.nornetia.vk.scanner

internal class RecentVisitsLoader(
    private val activity: StaffActivity,
    private val token: String,
    private val recentVisits: VisitPage,
) {
    suspend fun load(): VisitPage =
        activity.api.recentVisits(token, recentVisits.nextOffset)
}
