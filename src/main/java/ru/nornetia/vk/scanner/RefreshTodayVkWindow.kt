/*
 * Fetches today's day snapshot from the paired server, returned as a calendar window together with
 * its JSON object.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

import org.json.JSONObject

class RefreshTodayVkWindow(
    private val today: LocalDate,
    private val paired: Paired,
    private val activity: MainActivity,
    private val automatic: Boolean,
) {
    suspend operator fun invoke(): Pair<CalWindow, JSONObject> {
        val api = ApiClient(paired.baseUrl, activity.transport)
        // Automatic refreshes accept only a still-valid stored pass and throw token_invalid
        // otherwise, instead of calling vkToken; manual ones call vkToken with fresh set to false.
        val token = if (automatic) activity.pass.valid() ?: throw ApiException("token_invalid") else activity.vkToken(paired, false)
        return api.daySnapshot(token, today)
    }
}
