/*
 * Turns scanned QR text into a QrScan.Pair or QrScan.Attach, or throws QrException with the reason
 * code that callers receive.
 */
package ru.nornetia.vk.scanner

object QrPayload {

    private val TOKEN = Regex("^[A-Za-z0-9_-]{16,128}$")
    private val HOST = Regex("^[A-Za-z0-9.-]{1,100}(:[0-9]{1,5})?$")

    // «VK1|PAIR|host|code» и «VK1|ATTACH|host|ticket». Чужой формат —
    // «qr_not_ours», неверные host или код — «qr_broken».
    fun parse(text: String): QrScan {
        // Surrounding whitespace is trimmed first. A stray extra "|" gives more than four parts,
        // so the payload counts as not ours. "VK1|PAIR|host:8080|abc" is in our format but fails
        // TOKEN, because the code is shorter than 16 characters, so it is reported as broken.
        val parts = text.trim().split("|")
        if (parts.size != 4 || parts[0] != "VK1") throw QrException("qr_not_ours")
        val kind = parts[1]
        if (kind != "PAIR" && kind != "ATTACH") throw QrException("qr_not_ours")
        if (!HOST.matches(parts[2]) || !TOKEN.matches(parts[3])) {
            throw QrException("qr_broken")
        }
        return if (kind == "PAIR") QrScan.Pair(parts[2], parts[3])
        else QrScan.Attach(parts[2], parts[3])
    }
}
