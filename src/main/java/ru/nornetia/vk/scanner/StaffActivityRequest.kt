/*
 * Sends one request to the staff API and returns the parsed JSON reply, or throws StaffFailure.
 * The request is a GET when there is no body and a JSON POST when there is one.
 */
package ru.nornetia.vk.scanner

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Отправляет запрос к API сотрудников и разбирает ответ JSON.
internal fun staffRequest(path: String, bearer: String?, body: JSONObject?): JSONObject {
    val connection = URL("https://staff-api.example/api/v1/staff/$path")
        .openConnection() as HttpURLConnection
    // Redirects are not followed, and connecting and reading each time out after 5 seconds.
    connection.instanceFollowRedirects = false
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    try {
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
        if (body != null) {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.outputStream.use { output -> output.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        val success = code in 200..299
        // Non-2xx replies are read from errorStream. A missing stream becomes an empty string,
        // which the JSONObject constructor rejects with an exception.
        val response = if (success) connection.inputStream else connection.errorStream
        val data = JSONObject(response?.bufferedReader()?.use { it.readText() } ?: "")
        // The failure code comes from the "error" field and is empty when that field is absent.
        if (!success) throw StaffActivity.StaffFailure(data.optString("error"), data)
        return data
    } finally {
        connection.disconnect()
    }
}
