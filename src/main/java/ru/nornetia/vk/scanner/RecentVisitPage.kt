/*
 * Fetches the page of recent visits from the paired server with a VK token.
 */
package ru.nornetia.vk.scanner

suspend fun MainActivity.recentVisitPage(p: Paired): VisitPage =
    ApiClient(p.baseUrl, transport).recentVisits(vkToken(p, false))
