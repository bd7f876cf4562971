/*
 * Decides whether a WebView may load an address for one server. The address must parse and match
 * the origin's scheme and authority with no user info. Its path must already be normalized and
 * free of '%' and backslashes, and must then fall in that server's allowlist. The constructor
 * throws unless ServerPolicy.baseUrl rebuilds exactly this origin from its authority.
 */
package ru.nornetia.vk.scanner

import java.net.URI

// Граница адресов WebView.
class ChiefWebPolicy(
    val server: Server,
    val origin: String,
    debug: Boolean,
) {
    private val base = URI(origin)
    /**
     * Exact paths for ORD; they are compared by equality, so a subpath such as /agents/x is
     * rejected.
     */
    private val ordPaths = setOf(
        "/", "/login", "/logout", "/password", "/health", "/system", "/incidents",
        "/agents", "/agents/route", "/agents/launch", "/notices", "/notices/read",
        "/world/system", "/world/calendar", "/world/calendar/save",
        "/world/calendar/delete", "/world/calendar/phone/pair",
        "/world/calendar/phone/forget", "/mir-vracha/device-status",
    )
    /**
     * Exact paths for every other server; the prefixes listed in allows extend this set.
     */
    private val clinical = setOf(
        "/", "/login", "/logout", "/ping", "/patients", "/consult", "/files",
        "/plan", "/remote", "/journal", "/devices", "/mir-vracha/device-status",
    )

    init {
        require(
            ServerPolicy.baseUrl(
                base.rawAuthority.orEmpty(),
                debug,
                server,
            ) == origin,
        )
    }

    fun allows(address: String): Boolean {
        val uri = runCatching { URI(address) }.getOrNull() ?: return false
        if (uri.scheme != base.scheme ||
            uri.rawAuthority != base.rawAuthority ||
            uri.rawUserInfo != null
        ) return false
        val normalized = (uri.rawPath ?: "").ifEmpty { "/" }
        // Paths that normalize would change are rejected, so /patients/../login fails instead of
        // becoming /login.
        if (uri.normalize().rawPath != uri.rawPath ||
            normalized.contains('%') || normalized.contains('\\')
        ) return false
        // /static/ passes for any server. For example, /patients/12 passes for non-ORD servers by
        // prefix, but not for ORD.
        return normalized.startsWith("/static/") || when (server) {
            Server.ORD -> normalized in ordPaths
            else -> normalized in clinical || listOf(
                "/patients/", "/consult/", "/files/", "/plan/", "/remote/", "/devices/",
            ).any(normalized::startsWith)
        }
    }
}
