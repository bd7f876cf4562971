/*
 * Drives the app under Robolectric through two flows. In the update tests, release publishes an
 * archive to the stub feed and packages registers what the package manager reports for those
 * bytes, both before diagnostics launches the activity. The test then signs in, opens the
 * diagnostics page and checks the installer intent and the downloaded file. The last test compares
 * the window's FLAG_SECURE with ScreenGuard across screen changes and a lifecycle round trip.
 */
package ru.nornetia.vk.scanner

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import stubs.device.StubArchives
import stubs.device.StubFinger
import stubs.host.Launcher

/** Jobs 18 and 19: the update from the feed, checked and handed to the installer; FLAG_SECURE per screen. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This signature is set both on the installed app and on every registered archive, so the two
     * signers match.
     */
    private val signer = Signature(ByteArray(64) { it.toByte() })

    /**
     * Polls for up to 40 seconds, calling idleMain before each check; on timeout or any other
     * error it prints the semantics tree and rethrows, so a failure shows the screen it stopped
     * on.
     */
    private fun until(done: () -> Boolean) = try { compose.waitUntil(40_000) { idleMain(); done() } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    /**
     * Matches by substring, so a wanted text is found inside a longer label.
     */
    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        // Waits for an enabled node with the text, then scrolls to the first one before clicking,
        // so a button further down a scrolling page is still reached.
        until { compose.enabled(text, true).fetchSemanticsNodes().isNotEmpty() }
        compose.enabled(text, true).onFirst().performScrollTo().performClick()
    }

    /**
     * Publishes apk as version 1.2.<code> with version code <code>; query appends further feed
     * parameters, such as a declared sha256.
     */
    private fun release(code: Int, apk: ByteArray, query: String = "") = UrlTransport().post(
        "https://clinic.scanner.example/stub-admin/release?version=1.2.$code&code=$code$query", emptyMap(), "application/octet-stream", apk)

    /** The host's package manager: this app installed with its signer, and what Android reads from the archive [apk]. */
    private fun packages(code: Int, apk: ByteArray) {
        val pm = shadowOf(app.packageManager)
        // Robolectric's SigningInfo keeps its signers in its shadow, not from the constructor.
        val signing = SigningInfo(3, listOf(signer), null, null).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
        // The installed app gets the same signing info as the archive, so comparing their signers
        // finds a match.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        // Lets the app request package installs, so the update path can go on to the installer.
        pm.setCanRequestPackageInstalls(true)
        // Any archive with exactly these bytes reads as this package at version code code; other
        // bytes fall back to Robolectric's own answer.
        StubArchives.register(apk, PackageInfo().apply { packageName = app.packageName; longVersionCode = code.toLong(); signingInfo = signing })
    }

    /** Signs in as the head doctor and opens the diagnostics page, unless the saved return point already shows it. */
    private fun diagnostics(test: () -> Unit) {
        ActivityScenario.launch<Activity>(Launcher.intent(app, "MainActivity")).use {
            tap("Начальник")
            // The fingerprint stub can be answered only once the sign-in is waiting on it.
            until { StubFinger.waiting != null }
            StubFinger.give()
            // Either the diagnostics page is already shown (its "Для поддержки" text) or the "Все
            // разделы" link is present; the branch below navigates only in the second case.
            until { compose.onAllNodesWithText("Для поддержки").fetchSemanticsNodes().isNotEmpty() || compose.enabled("Все разделы").fetchSemanticsNodes().isNotEmpty() }
            if (compose.onAllNodesWithText("Для поддержки").fetchSemanticsNodes().isEmpty()) {
                tap("Все разделы")
                tap("Версия и диагностика")
            }
            test()
        }
    }

    @Test
    fun newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        // Byte i is i*31 truncated to a byte, so the content is not constant, and the length check
        // below confirms that all 3,000,000 bytes arrived.
        val apk = ByteArray(3_000_000) { (it * 31).toByte() }
        release(18, apk)
        packages(18, apk)
        diagnostics {
            shows("Доступна версия 1.2.18")
            tap("Обновить")
            var install: Intent? = null
            // Each call to nextStartedActivity hands out the next started intent once, so the
            // elvis fallback keeps a VIEW intent found on an earlier poll; intents with other
            // actions are skipped.
            until { install = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: install; install != null }
            // The installer gets a content URI under the authority packageName.updates, naming
            // 18.apk in mir_updates.
            assertEquals("content://${app.packageName}.updates/mir_updates/18.apk", install!!.data.toString())
            assertEquals(apk.size.toLong(), MirRelease.updateDirectory(app).resolve("18.apk").length())
        }
    }

    @Test
    fun fileWhoseHashDiffersIsRefusedAndNoNewerReleaseShowsNothing() {
        val apk = ByteArray(1000) { 7 }
        // The feed declares a sha256 of 64 zeros, which the test expects not to match these bytes,
        // so the download must be refused.
        release(19, apk, "&sha256=" + "0".repeat(64))
        packages(19, apk)
        diagnostics {
            tap("Обновить")
            shows("Не удалось скачать или проверить обновление")
            // A refused download leaves no 19.apk behind.
            assertEquals(false, MirRelease.updateDirectory(app).resolve("19.apk").exists())
        }
        // Publishes code 17 and opens the page in a fresh launch, which must report no newer
        // version and show no "Доступна версия" line.
        release(17, ByteArray(10))
        diagnostics {
            shows("Новой версии на сайте нет")
            assertEquals(0, compose.onAllNodesWithText("Доступна версия", substring = true).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun windowIsSecureExactlyWhenScreenGuardSays() {
        ActivityScenario.launch<Activity>(Launcher.intent(app, "MainActivity")).use { scenario ->
            fun check() = scenario.onActivity {
                val a = it as MainActivity
                val secure = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
                // The expected flag comes from ScreenGuard, given the build's default policy and
                // the activity's current screen.
                assertEquals(ScreenGuard.secureNow(BuildPolicy.secureScreenByDefault(false), a.screen.value), secure)
            }
            check()
            scenario.onActivity { (it as MainActivity).screen.value = Screen.PatientCard }
            // Lets the screen change reach the window before the check.
            compose.waitForIdle()
            check()
            // Going down to CREATED and back to RESUMED checks that the flag still matches after
            // the activity is stopped and resumed.
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            check()
            scenario.onActivity { (it as MainActivity).screen.value = Screen.Home }
            compose.waitForIdle()
            check()
        }
    }
}
