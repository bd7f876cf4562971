/*
 * Persists one server's pairing (device id and base URL) and its latest connection-check result in
 * a private SharedPreferences file. Every key is prefixed with the server's key, so several
 * servers share one file. Saving a new pairing wipes the stored check, so a check never outlives
 * the pairing it was made for.
 */
package ru.nornetia.vk.scanner

import android.content.Context
import android.content.SharedPreferences

/**
 * Хранилище привязки (device_id + base_url) в SharedPreferences. Токен сюда не кладём.
 */
class AndroidStore(
    context: Context,
    server: Server = Server.CLINIC,
) : PairedStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val idKey = keyFor(server, "device_id")
    private val urlKey = keyFor(server, "base_url")
    private val checkKey = keyFor(server, "connection_result")
    private val checkedAtKey = keyFor(server, "connection_checked_at")
    private val successAtKey = keyFor(server, "connection_success_at")

    override fun load(): Paired? {
        // If either value is missing the device counts as unpaired and null is returned.
        val id = prefs.getString(idKey, null) ?: return null
        val url = prefs.getString(urlKey, null) ?: return null
        return Paired(id, url)
    }

    override fun save(paired: Paired) {
        val ok = prefs.edit()
            .putString(idKey, paired.deviceId)
            .putString(urlKey, paired.baseUrl)
            .remove(checkKey)
            .remove(checkedAtKey)
            .remove(successAtKey)
            .commit()
        // commit writes synchronously and reports success, so a failed write surfaces as an
        // exception rather than a silently lost pairing.
        if (!ok) throw IllegalStateException("не записалось")
    }

    override fun clear() {
        prefs.edit()
            .remove(idKey)
            .remove(urlKey)
            .remove(checkKey)
            .remove(checkedAtKey)
            .remove(successAtKey)
            .commit()
    }

    /** Последняя проверка связи для текущего сервера. */
    fun loadConnectionCheck(): ConnectionCheck? {
        val rawResult = prefs.getString(checkKey, null) ?: return null
        // A stored name that matches no ConnectionResult entry yields null rather than throwing.
        val result = ConnectionResult.entries.firstOrNull { it.name == rawResult } ?: return null
        // 0 is the missing-value default, so a timestamp of 0 or less counts as absent.
        // lastSuccessAt decodes the same way, turning a stored 0 back into null.
        val checkedAt = prefs.getLong(checkedAtKey, 0L).takeIf { it > 0L } ?: return null
        return ConnectionCheck(
            result = result,
            checkedAt = checkedAt,
            lastSuccessAt = prefs.getLong(successAtKey, 0L).takeIf { it > 0L },
        )
    }

    /** Сохраняет итог проверки связи; отсутствие последнего успеха хранится как 0. */
    fun saveConnectionCheck(check: ConnectionCheck) {
        // Unlike save, apply writes asynchronously and reports no result.
        prefs.edit()
            .putString(checkKey, check.result.name)
            .putLong(checkedAtKey, check.checkedAt)
            .putLong(successAtKey, check.lastSuccessAt ?: 0L)
            .apply()
    }

    companion object {
        const val FILE = "vk_scanner"

        /**
         * Example: key "lab" and name "device_id" give "lab_device_id"; an empty key leaves the
         * bare name.
         */
        fun keyFor(server: Server, name: String): String =
            if (server.key.isEmpty()) name else "${server.key}_$name"
    }
}
