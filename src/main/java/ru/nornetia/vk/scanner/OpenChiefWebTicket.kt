/*
 * Requests a chief ticket on the IO dispatcher through a new ApiClient for the link's base URL,
 * then launches ChiefWebActivity with the section, base URL, ticket and calendar day.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Тикет для веб-раздела заведующего: лечебница получает его своим путём, остальные узлы
// меняют на тикет свой ORD- или VK-токен. Экран открывается, только если активность
// видна и поколение календаря ещё актуально.
suspend fun MainActivity.openChiefWebTicket(section: WebSection, link: Paired, ticketGeneration: Long, calendarDay: LocalDate?) {
    val ticket = if (section.server == Server.CLINIC) {
        // For the clinic, AccessTokenRequest derives the credential from the link and this
        // activity.
        withContext(Dispatchers.IO) { ApiClient(link.baseUrl, transport).chiefTicket(AccessTokenRequest(link, this@openChiefWebTicket)()) }
    } else {
        val token = if (section.server == Server.ORD) ordToken(link, false) else vkToken(link, false)
        withContext(Dispatchers.IO) { ApiClient(link.baseUrl, transport).chiefTicket(token) }
    }
    // This is checked only after the suspending fetch, so a ticket that arrives once the screen is
    // hidden or the calendar has moved on is dropped.
    if (!hidden && calendarVisibility.accepts(ticketGeneration)) {
        chiefWeb.launch(ChiefWebActivity.intent(this, section, link.baseUrl, ticket, calendarDay))
    }
}
