/*
 * Registers the public key with the server as a phone. It saves the returned phone_id and the
 * alias together, and deletes the keystore entry unless it became the saved one.
 */
package ru.nornetia.vk.scanner

suspend fun StaffActivity.enrollPhone(key: ByteArray?, token: String, alias: String) {
    try {
        val result = call(
            "phone",
            json(
                "public_key" to encode(key!!),
            ), token)
        // The value joins id and alias with a bar, e.g. "7|k1".
        store.edit().putString(localKey(), "${result.getString("phone_id")}|$alias").apply()
        message = "Отпечаток подключён"
    } finally {
        // Ключ, не сохранённый как текущий, удаляется из хранилища.
        if (savedPhone()?.get(1) != alias) {
            keystore.deleteEntry(alias)
        }
    }
}
