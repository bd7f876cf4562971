/*
 * Fetches preparation-form data for an operation with the given cards, using a fresh UrlTransport
 * on each call.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

/** Запрос данных формы подготовки к операции [op]. */
internal class PreparationRequest(private val token: String?) {
    suspend fun run(op: CalOp, cards: JSONObject): JSONObject? {
        return preparationRequest(UrlTransport(), "https://portal.example", token!!, op, cards)
    }
}
