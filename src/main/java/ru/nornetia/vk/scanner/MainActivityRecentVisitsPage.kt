/*
 * Fetches the recent-visits page at the offset held in visitOffset, using a fresh client.
 */
package ru.nornetia.vk.scanner

// Next page of recent visits, starting at the current visit offset
suspend fun MainActivity.nextRecentVisitsPage(p: Paired): VisitPage {
    val client = ApiClient(p.baseUrl, transport)
    return client.recentVisits(vkToken(p, false), visitOffset.intValue)
}
