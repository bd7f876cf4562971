/*
 * Plain JVM tests for QrPayload.parse and ServerPolicy. The parser accepts only VK1 PAIR or ATTACH
 * lines with a host and a token, trimming the whitespace around them. ServerPolicy turns a host
 * into a base URL for the expected server. Each failure is checked by the code its QrException
 * carries.
 */
package ru.nornetia.vk.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class QrRulesTest {
    /**
     * fail throws AssertionError, which this catch does not take, so a call that returns normally
     * fails the test; the empty string after it only satisfies the type.
     */
    private fun code(block: () -> Unit): String =
        try { block(); fail("no QrException"); "" } catch (e: QrException) { e.code }

    @Test
    fun parsesPairAndAttachAndRefusesOthers() {
        // A 21-character token passes, while "short" is refused as qr_broken.
        val token = "abcdefghij_KLMNOP-123"
        assertEquals(QrScan.Pair("clinic.scanner.example", token), QrPayload.parse("  VK1|PAIR|clinic.scanner.example|$token\n"))
        assertEquals(QrScan.Attach("admin.scanner.example", token), QrPayload.parse("VK1|ATTACH|admin.scanner.example|$token"))
        // A wrong version, an unknown kind, or an extra field gives qr_not_ours. A short token or
        // a host with a space gives qr_broken.
        assertEquals("qr_not_ours", code { QrPayload.parse("VK2|PAIR|clinic.scanner.example|$token") })
        assertEquals("qr_not_ours", code { QrPayload.parse("VK1|LOGIN|clinic.scanner.example|$token") })
        assertEquals("qr_not_ours", code { QrPayload.parse("VK1|PAIR|clinic.scanner.example|$token|x") })
        assertEquals("qr_broken", code { QrPayload.parse("VK1|PAIR|clinic.scanner.example|short") })
        assertEquals("qr_broken", code { QrPayload.parse("VK1|PAIR|bad host|$token") })
    }

    @Test
    fun serverPolicyMapsHostsToBaseUrls() {
        assertEquals("https://clinic.scanner.example", ServerPolicy.baseUrl("clinic.scanner.example", false))
        // The third argument names the expected server. A host that belongs to the other server
        // fails with qr_is_ord or qr_is_clinic rather than with server_not_allowed.
        assertEquals("https://admin.scanner.example", ServerPolicy.baseUrl("admin.scanner.example", false, Server.ORD))
        assertEquals("qr_is_ord", code { ServerPolicy.baseUrl("admin.scanner.example", true) })
        assertEquals("qr_is_clinic", code { ServerPolicy.baseUrl("clinic.scanner.example", true, Server.ORD) })
        assertEquals("server_not_allowed", code { ServerPolicy.baseUrl("evil.example", true) })
        // A private address yields an http base URL only when the second argument is true; with
        // false it is refused.
        assertEquals("server_not_allowed", code { ServerPolicy.baseUrl("192.168.1.5:8080", false) })
        assertEquals("http://192.168.1.5:8080", ServerPolicy.baseUrl("192.168.1.5:8080", true))
        // pilot = true still refuses a host outside the known set.
        assertEquals("server_not_allowed", code { ServerPolicy.baseUrl("evil.example", false, pilot = true) })
    }

    @Test
    fun localTestHostsArePrivateRangesOnly() {
        // Only localhost and the 10, 172.16–172.31 and 192.168 ranges pass, with an optional port
        // from 1 to 65535.
        for (h in listOf("localhost", "10.0.0.1", "172.16.4.4:443", "172.31.0.1", "192.168.0.10", "127.0.0.1:65535"))
            assertTrue(h, ServerPolicy.isLocalTestHost(h))
        // Refused here: an address just outside the 172 range, a public address, a leading-zero
        // octet, three octets, an octet of 256, port 0, port 70000, and two colons.
        for (h in listOf("172.32.0.1", "8.8.8.8", "10.0.0.01", "10.0.0", "10.0.0.256", "localhost:0", "localhost:70000", "a:1:2"))
            assertFalse(h, ServerPolicy.isLocalTestHost(h))
    }
}
