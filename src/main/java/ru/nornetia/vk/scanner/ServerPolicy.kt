/*
 * Turns the host read from a QR code into a base server URL, or throws a QrException with a short
 * code. baseUrl checks pilot mode first, then the expected server, then other servers' hosts, and
 * only then local test hosts via isLocalTestHost.
 */
package ru.nornetia.vk.scanner

/** Проверка QR-адреса. */
object ServerPolicy {

    val PRODUCTION_HOSTS: Set<String> = Server.entries.map { it.productionHost }.toSet()

    /**
     * @param pilot только конкретные локальные порты пилота.
     * @return базовый URL сервера без завершающего "/"
     */
    fun baseUrl(
        host: String,
        allowLocalTest: Boolean,
        server: Server = Server.CLINIC,
        pilot: Boolean = false,
    ): String {
        // In pilot mode only the production host or the fixed pilot address is accepted, both
        // mapping to plain HTTP on the pilot address; allowLocalTest is ignored.
        if (pilot) {
            val pilotHost = if (server == Server.CLINIC) "127.0.0.1:18361" else "localhost:18362"
            if (host == server.productionHost || host == pilotHost) return "http://$pilotHost"
            throw QrException("server_not_allowed")
        }
        if (host == server.productionHost) return "https://$host"

        // A production host of a different server gets qr_is_ord or qr_is_clinic instead of
        // server_not_allowed.
        Server.entries.firstOrNull { it.productionHost == host }?.let { other ->
            throw QrException(if (other == Server.ORD) "qr_is_ord" else "qr_is_clinic")
        }
        if (allowLocalTest && isLocalTestHost(host)) return "http://$host"
        throw QrException("server_not_allowed")
    }

    fun isLocalTestHost(hostWithPort: String): Boolean {
        val parts = hostWithPort.split(":")
        if (parts.size > 2) return false
        if (parts.size == 2) {
            val port = parts[1].toIntOrNull() ?: return false
            if (port !in 1..65535) return false
        }
        val h = parts[0]
        if (h == "localhost") return true
        val octets = h.split(".")
        if (octets.size != 4) return false
        val nums = octets.map { it.toIntOrNull() ?: return false }
        if (nums.any { it !in 0..255 }) return false
        if (octets.any { it.length > 1 && it.startsWith("0") }) return false
        return when {
            nums[0] == 10 -> true
            nums[0] == 172 && nums[1] in 16..31 -> true
            nums[0] == 192 && nums[1] == 168 -> true
            nums[0] == 127 -> true
            else -> false
        }
    }
}
