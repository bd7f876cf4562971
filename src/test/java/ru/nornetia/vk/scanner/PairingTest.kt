/*
 * Drives the real MainActivity through pairing, connection checks, unlinking and the chief's lock,
 * and checks the app's state against the stub server's view. Test helpers call stub-admin
 * endpoints over UrlTransport to mint pairing and attach codes. Posting an auth challenge for a
 * device id shows whether the server still knows that phone. UI steps wait for an enabled node by
 * text, then tap it. Every test runs inside start, which grants the camera permission before
 * launch.
 */
package ru.nornetia.vk.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.StubCamera
import stubs.host.Launcher

/** Jobs 2–4: pairing by QR, connection checks, unlinking, and the head doctor's fingerprint sign-in. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Used only for the test's own calls to the server, separate from the app's requests.
     */
    private val transport = UrlTransport()

    /**
     * Posts the body as JSON to /stub-admin/<call> on the given host, then parses the reply as
     * UTF-8 JSON; a non-JSON reply makes JSONObject throw.
     */
    private fun admin(host: String, call: String, body: String = "{}"): JSONObject = JSONObject(
        transport.post("https://$host/stub-admin/$call", emptyMap(), "application/json", body.toByteArray()).body.toString(Charsets.UTF_8))

    /**
     * Mints a fresh pairing code on the server's production host and returns the qr string the
     * camera will show.
     */
    private fun qr(server: Server) = admin(server.productionHost, "pairing-code").getString("qr")

    /** The server's answer to a challenge for this device: 200 while it holds the phone, 403 once revoked. */
    private fun challenge(server: Server, deviceId: String) = transport.post("https://${server.productionHost}/api/v1/auth/challenge",
        emptyMap(), "application/json", JSONObject().put("device_id", deviceId).toString().toByteArray()).status

    /** Waits, giving the finger whenever the app asks for it. */
    private fun until(done: () -> Boolean) = compose.waitAsUser(40_000, done)

    /**
     * Substring matching with a count lets a test wait for text that appears more than once, such
     * as a second «Связь проверена».
     */
    private fun shows(text: String, count: Int = 1) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count
    }

    private fun tap(text: String, substring: Boolean = true) {
        // The wait targets enabled nodes only, so a disabled button is not tapped. Scrolling is
        // wrapped in runCatching because performScrollTo throws for a node with no scrollable
        // parent.
        until { compose.enabled(text, substring).fetchSemanticsNodes().isNotEmpty() }
        compose.enabled(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun scan(button: String, code: String) {
        // The code is staged before the tap, because the tap starts the scan that reads it.
        StubCamera.showQr(code)
        tap(button)
    }

    private fun start(test: (ActivityScenario<Activity>, () -> MainActivity) -> Unit) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The camera permission is granted before launch, so scanning raises no permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch<Activity>(Launcher.intent(app, "MainActivity")).use { scenario ->
            var activity: MainActivity? = null
            scenario.onActivity { activity = it as MainActivity }
            test(scenario) { activity!! }
        }
    }

    /**
     * menu is the text that proves sign-in finished. After a lock the board reopens on its saved
     * pane, so that caller waits for «Заблокировать» instead.
     */
    private fun signIn(menu: String = "Все разделы") {
        tap("Начальник")
        shows(menu)
    }

    /** Signs in and pairs ВК, then Ординаторская, from «Подключения» through the app's scanner. */
    private fun pairBoth(activity: () -> MainActivity) {
        signIn()
        tap("Все разделы")
        tap("Подключения")
        scan("Привязать телефон", qr(Server.CLINIC))
        // Pairing with ВК moves the app to Screen.Home.
        shows("Телефон привязан к ВК")
        assertEquals(Screen.Home, activity().screen.value)
        scan("Подключить Ординаторскую", qr(Server.ORD))
        // Pairing with Ординаторская checks the link right away, which gives the first «Связь
        // проверена».
        shows("Связь проверена")
        assertNotNull(activity().ordPaired.value)
    }

    @Test
    fun pairsWithBothServersAndChecksEach() = start { _, activity ->
        pairBoth(activity)
        tap("Проверить связь с ВК")
        // A manual ВК check adds a second «Связь проверена», and the server still answers 200 for
        // the stored device id.
        shows("Связь проверена", 2)
        assertEquals(200, challenge(Server.CLINIC, activity().paired.value!!.deviceId))
    }

    @Test
    fun unlinksEachSideOnThePhoneAndTheServer() = start { _, activity ->
        pairBoth(activity)
        val ord = activity().ordPaired.value!!.deviceId
        val vk = activity().paired.value!!.deviceId
        tap("Отвязать телефон от Ординаторской")
        // substring = false matches only the confirmation button labelled exactly «Отвязать», not
        // the longer unlink buttons that contain the word.
        tap("Отвязать", substring = false)
        shows("Телефон отвязан от Ординаторской.")
        assertNull(activity().ordPaired.value)
        // The server now answers 403, so the unlink revoked the device on the server as well as
        // clearing ordPaired.
        assertEquals(403, challenge(Server.ORD, ord))
        tap("Отвязать телефон от ВК")
        tap("Отвязать", substring = false)
        shows("Телефон отвязан от ВК.")
        assertNull(activity().paired.value)
        assertEquals(403, challenge(Server.CLINIC, vk))
    }

    @Test
    fun wrongKindAndUsedCodeGiveTheAppsMessageAndLocalUnlinkKeepsTheServer() = start { _, activity ->
        signIn()
        tap("Все разделы")
        tap("Подключения")
        // An attach ticket is a valid QR of the wrong kind; the app must show the text Messages
        // gives for qr_expected_pair.
        scan("Привязать телефон", admin(Server.CLINIC.productionHost, "attach-ticket").getString("qr"))
        shows(Messages.forCode("qr_expected_pair"))
        val code = qr(Server.CLINIC)
        scan("Привязать телефон", code)
        shows("Телефон привязан к ВК")
        val vk = activity().paired.value!!.deviceId
        // Local removal clears paired, yet the server still answers 200, so the device stays
        // registered there.
        tap("Удалить привязку ВК только на телефоне")
        tap("Удалить на телефоне")
        shows("Телефон забыт здесь")
        assertNull(activity().paired.value)
        assertEquals(200, challenge(Server.CLINIC, vk))
        // The same code scanned again fails as pairing_code_used, and the phone stays unpaired.
        scan("Привязать телефон", code)
        shows(Messages.forCode("pairing_code_used"))
        assertNull(activity().paired.value)
    }

    @Test
    fun headDoctorSignsInLocksAndReturnsToTheSavedPage() = start { scenario, activity ->
        signIn()
        tap("Все разделы")
        shows("Заблокировать")
        // Stopping the activity and resuming it must leave chiefUnlocked false.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(false, activity().chiefUnlocked.value)
        signIn("Заблокировать")
        // Signing in again reopens the MORE pane that was showing before the lock.
        assertEquals(Pane.MORE, activity().board.pane)
        tap("Заблокировать")
        shows("Вход по отпечатку пальца")
    }
}
