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
import stubs.device.StubFinger
import stubs.host.Launcher
import kotlin.concurrent.thread

/** Jobs 18 and 19: the update from the feed, checked and handed to the installer; FLAG_SECURE per screen. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val signer = Signature(ByteArray(64) { it.toByte() })

    private fun until(done: () -> Boolean) = try { compose.waitUntil(40_000) { idleMain(); done() } } catch (e: Throwable) { println(compose.onRoot().printToString()); throw e }

    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        until { compose.enabled(text, true).fetchSemanticsNodes().isNotEmpty() }
        compose.enabled(text, true).onFirst().performScrollTo().performClick()
    }

    private fun release(code: Int, apk: ByteArray, query: String = "") = UrlTransport().post(
        "https://clinic.scanner.example/stub-admin/release?version=1.2.$code&code=$code$query", emptyMap(), "application/octet-stream", apk)

    /** The host's package manager: this app installed with its signer, and what Android reads from a downloaded archive. */
    private fun packages(code: Int): () -> Unit {
        val pm = shadowOf(app.packageManager)
        val signing = SigningInfo(3, listOf(signer), null, null)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        pm.setCanRequestPackageInstalls(true)
        val archive = PackageInfo().apply { packageName = app.packageName; longVersionCode = code.toLong(); signingInfo = signing }
        val dir = MirRelease.updateDirectory(app)
        var on = true
        thread(isDaemon = true) {
            while (on) {
                dir.listFiles()?.forEach { pm.setPackageArchiveInfo(it.path, archive) }
                Thread.sleep(1)
            }
        }
        return { on = false }
    }

    private fun diagnostics(test: () -> Unit) {
        ActivityScenario.launch<Activity>(Launcher.intent(app, "MainActivity")).use {
            tap("Начальник")
            until { StubFinger.waiting != null }
            StubFinger.give()
            tap("Все разделы")
            tap("Версия и диагностика")
            test()
        }
    }

    @Test
    fun newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        val apk = ByteArray(3_000_000) { (it * 31).toByte() }
        release(18, apk)
        val stop = packages(18)
        diagnostics {
            shows("Доступна версия 1.2.18")
            tap("Обновить")
            var install: Intent? = null
            until { install = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: install; install != null }
            stop()
            assertEquals("content://${app.packageName}.updates/mir_updates/18.apk", install!!.data.toString())
            assertEquals(apk.size.toLong(), MirRelease.updateDirectory(app).resolve("18.apk").length())
        }
    }

    @Test
    fun fileWhoseHashDiffersIsRefusedAndNoNewerReleaseShowsNothing() {
        release(19, ByteArray(1000) { 7 }, "&sha256=" + "0".repeat(64))
        val stop = packages(19)
        diagnostics {
            tap("Обновить")
            shows("Не удалось скачать или проверить обновление")
            stop()
            assertEquals(false, MirRelease.updateDirectory(app).resolve("19.apk").exists())
        }
        release(17, ByteArray(10))
        diagnostics { shows("Новой версии на сайте нет") }
    }

    @Test
    fun windowIsSecureExactlyWhenScreenGuardSays() {
        ActivityScenario.launch<Activity>(Launcher.intent(app, "MainActivity")).use { scenario ->
            fun check() = scenario.onActivity {
                val a = it as MainActivity
                val secure = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
                assertEquals(ScreenGuard.secureNow(BuildPolicy.secureScreenByDefault(false), a.screen.value), secure)
            }
            check()
            scenario.onActivity { (it as MainActivity).screen.value = Screen.PatientCard }
            compose.waitForIdle()
            check()
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            check()
            scenario.onActivity { (it as MainActivity).screen.value = Screen.Home }
            compose.waitForIdle()
            check()
        }
    }
}
