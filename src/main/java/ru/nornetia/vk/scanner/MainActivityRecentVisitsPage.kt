/*
 * Fetches the recent-visits page at the offset held in visitOffset, using a fresh client.
 */
package ru.nornetia.vk.scanner

// Next page of recent visits, starting at the current visit offset
suspend fun MainActivity.recentVisitsPage(p: Paired): VisitPage {
    val c = ApiClient(p.baseUrl, transport)
    return c.recentVisits(vkToken(p, false), visitOffset.intValue)
}
