/*
 * Checks that ChiefWebPolicy admits a URL only when it is https on exactly the configured origin
 * and its path falls inside the set that belongs to the given server. The same admin host allows
 * different paths under ORD than the clinic set would. The constructor must also refuse an origin
 * that belongs to another server, or one written with a trailing slash.
 */
package ru.nornetia.vk.scanner

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChiefWebPolicyTest {
    @Test
    fun allowsOnlyTheServersOwnPaths() {
        val clinic = ChiefWebPolicy(Server.CLINIC, "https://clinic.scanner.example", false)
        assertTrue(clinic.allows("https://clinic.scanner.example/patients/12"))
        // The bare origin, with no path at all, counts as allowed, as do static assets under it.
        assertTrue(clinic.allows("https://clinic.scanner.example"))
        assertTrue(clinic.allows("https://clinic.scanner.example/static/app.css"))
        // Each of these must be refused: a plain-http scheme, another host, userinfo before the
        // host, a literal dot-dot segment, a percent-encoded dot-dot segment, a path outside the
        // clinic set, and a string that does not parse as a URI.
        for (bad in listOf(
            "http://clinic.scanner.example/patients", "https://admin.scanner.example/patients",
            "https://user@clinic.scanner.example/patients", "https://clinic.scanner.example/patients/../login",
            "https://clinic.scanner.example/patients/%2e%2e", "https://clinic.scanner.example/admin", "not a uri",
        )) assertFalse(bad, clinic.allows(bad))
        // Allowed paths follow the server, not the host: under ORD, /world passes but /agents and
        // the clinic's /patients do not.
        val ord = ChiefWebPolicy(Server.ORD, "https://admin.scanner.example", false)
        assertTrue(ord.allows("https://admin.scanner.example/world/calendar"))
        assertFalse(ord.allows("https://admin.scanner.example/agents/x"))
        assertFalse(ord.allows("https://admin.scanner.example/patients/12"))
    }

    @Test
    fun refusesAnOriginTheServerPolicyWouldNotBuild() {
        // A host that ServerPolicy would not map to this server fails with QrException, the same
        // error type the QR rules use.
        assertThrows(QrException::class.java) { ChiefWebPolicy(Server.CLINIC, "https://admin.scanner.example", false) }
        // An origin ending in a slash fails as IllegalArgumentException, so callers must pass the
        // origin without one.
        assertThrows(IllegalArgumentException::class.java) { ChiefWebPolicy(Server.CLINIC, "https://clinic.scanner.example/", false) }
    }
}
