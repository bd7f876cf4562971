/*
 * Keeps one access token in memory with a deadline computed from an injected clock. set stores
 * both, and valid hands the token out only while more than ten seconds remain, otherwise wiping
 * it.
 */
package ru.nornetia.vk.scanner

/**
 * Держит access-token сессии в памяти. Сырого
 * геттера нет — валидный токен берётся через `valid()`. Чистая
 * логика: часы инжектируются, тестируется без Android.
 */
class PassHolder(private val nowMs: () -> Long) {

    private var token: String? = null
    private var expiresAtMs: Long = 0

    /** Сохранить токен на `expiresInSeconds` секунд от текущего момента. */
    fun set(newToken: String, expiresInSeconds: Int) {
        token = newToken
        // Multiplying by a Long avoids Int overflow: 3600 s gives now plus 3,600,000 ms.
        expiresAtMs = nowMs() + expiresInSeconds * 1_000L
    }

    /**
     * Валидный токен или null. Если не хватает запаса [SAFETY_MS] до истечения
     * (или токена нет вовсе), возвращает null и чистит состояние — вызывающий
     * по null понимает, что нужен re-auth.
     */
    fun valid(): String? {
        val t = token ?: return null
        // Using >= means exactly ten seconds left already counts as expired.
        if (nowMs() + SAFETY_MS >= expiresAtMs) {
            clear()
            return null
        }
        return t
    }

    fun clear() {
        token = null
        expiresAtMs = 0
    }

    companion object {
        // Запас в 10 с до истечения токена.
        const val SAFETY_MS = 10_000L
    }
}
