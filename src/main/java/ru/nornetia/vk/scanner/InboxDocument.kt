/*
 * Wraps one inbox JSON object and reads every field eagerly at construction, so a missing required
 * key throws right away rather than on later access.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate
import java.util.UUID

import org.json.JSONObject

data class InboxDocument(
    val json: JSONObject,
) {
    /**
     * Batch plus part form the item's identity; a malformed batch string makes UUID.fromString
     * throw IllegalArgumentException.
     */
    val key = InboxKey(
        UUID.fromString(json.getString("batch")),
        json.getInt("part"),
    )
    val revision = json.getInt("revision")
    val status = json.getString("status")
    val doneToday = json.optBoolean("done_today")
    val canOpen = json.optBoolean("can_open")
    val title = json.getString("title")
    val patient = json.optString("patient")
    val name = json.getString("patient_name")
    val mime = json.getString("mime")
    private val operation = json.optJSONObject("operation")
    /**
     * Without an operation object, the day is null and the clinic is empty; an operation without a
     * day has a null day too; otherwise the day is parsed as an ISO-8601 local date.
     */
    val operationDay = operation?.takeUnless { it.isNull("day") }?.getString("day")?.let(LocalDate::parse)
    val operationClinic = operation?.optString("clinic").orEmpty()

    /**
     * Any status not listed falls through to a prompt to refresh the queue.
     */
    val stateLabel: String
        get() = when (status) {
            "new" -> "Новый"
            "checked" -> "Проверено"
            "review" -> "На проверке"
            "replacement" -> "Нужен новый файл"
            "superseded" -> "Есть более новый файл"
            "decision" -> "Нужно решение начальника"
            else -> "Обновите очередь"
        }
}
