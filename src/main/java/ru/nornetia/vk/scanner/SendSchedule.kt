/*
 * Passes the session and body to scheduleRequest, with a new UrlTransport for each call.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

suspend fun sendSchedule(session: String, body: JSONObject): JSONObject =
    scheduleRequest(UrlTransport(), "https://clinic.example", session, body)
