/*
 * Runs the pairing and clinic API flow over UrlTransport with an in-memory key and an in-memory
 * pairing store. Each pairing mints a code through the server's stub-admin call, parses its QR and
 * hands it to ScannerCore.pair. The stored Paired then supplies the base URL and device id for
 * ApiClient and AuthSession. The clinic half writes a note, uploads a page through an attach
 * ticket and reads both back. The Ord half pairs with its own key, passes the clinic URL, and asks
 * OrdCore.check for a count starting today.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/** Pairs with ВК and Ординаторская through the stand-in server (stubs/server) on the app's own hosts. */
@RunWith(RobolectricTestRunner::class)
class ServerPairingTest {
    private val transport = UrlTransport()

    /** A device key held by the JDK, in place of the Android Keystore. */
    private class JdkKeys : KeyHolder {
        var pair: KeyPair? = null
        override fun hasKey() = pair != null
        // Generates a P-256 key pair, keeps it for later signing and returns the public key in its
        // standard encoded form.
        override fun createKey(): ByteArray = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().also { pair = it }.public.encoded
        override fun deleteKey() { pair = null }
        // Gives NoKey until createKey runs and again after deleteKey. Otherwise it gives a
        // SHA256withECDSA signature over data.
        override fun trySign(data: ByteArray): SignResult = pair?.let {
            SignResult.Signed(Signature.getInstance("SHA256withECDSA").run { initSign(it.private); update(data); sign() })
        } ?: SignResult.NoKey
    }

    private class MemoryStore : PairedStore {
        var paired: Paired? = null
        override fun load() = paired
        override fun save(paired: Paired) { this.paired = paired }
        override fun clear() { paired = null }
    }

    private fun admin(host: String, call: String, body: String = "{}"): JSONObject = JSONObject(
        transport.post("https://$host/stub-admin/$call", emptyMap(), "application/json", body.toByteArray()).body.toString(Charsets.UTF_8))

    /**
     * The cast throws if the minted QR is not a pairing code. other is passed only for the Ord
     * pairing, where it carries the clinic base URL.
     */
    private fun pair(server: Server, keys: KeyHolder, store: PairedStore, other: String? = null): Paired = ScannerCore.pair(
        QrPayload.parse(admin(server.productionHost, "pairing-code").getString("qr")) as QrScan.Pair,
        false, keys, store, "test phone", transport, server, other)

    @Test
    fun pairsWithBothServersAndReadsBackWhatItStored() = runBlocking {
        val keys = JdkKeys()
        val store = MemoryStore()
        val clinic = pair(Server.CLINIC, keys, store)
        assertEquals("https://clinic.scanner.example", clinic.baseUrl)
        assertEquals(clinic, store.load())
        val api = ApiClient(clinic.baseUrl, transport)
        val token = AuthSession(api, clinic.deviceId, keys, PassHolder { System.currentTimeMillis() }).token { true }

        val patient = api.recentVisits(token).visits.first().patientId
        val noteId = api.createNote(token, patient, "reminder", "Перезвонить после анализов")
        // Expects exactly one note, so the first recent patient must have had none before this
        // run.
        assertEquals(listOf(noteId to "Перезвонить после анализов"), api.patientNotes(token, patient).map { it.id to it.text })

        val ticket = admin(Server.CLINIC.productionHost, "attach-ticket", """{"patient_id":"$patient"}""").getString("qr")
        val attach = ScannerCore.openAttach(QrPayload.parse(ticket) as QrScan.Attach, false, clinic, token, transport)
        // The bytes are only the JPEG start and end markers around three bytes. The test checks
        // that they come back unchanged, not that they decode.
        val page = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val upload = api.upload(token, attach.attachId, page, DocType.LAB, 1)
        api.close(token, attach.attachId)
        // single() fails unless the closed attachment left exactly one document on the card.
        val document = api.patientCard(token, patient).documents.single()
        assertEquals(upload.fileId, document.id)
        assertTrue(page.contentEquals(api.patientDocument(token, patient, document.id)))

        val ordKeys = JdkKeys()
        val ord = pair(Server.ORD, ordKeys, MemoryStore(), clinic.baseUrl)
        val ordApi = ApiClient(ord.baseUrl, transport)
        val ordPass = PassHolder { System.currentTimeMillis() }
        val check = OrdCore.check(ord, { AuthSession(ordApi, ord.deviceId, ordKeys, ordPass).token { true } }, transport)
        assertEquals(CalendarLogic.today().toString(), check.from)
        assertTrue(check.count > 0)
    }
}
