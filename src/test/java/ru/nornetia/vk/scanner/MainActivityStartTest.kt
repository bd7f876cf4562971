/*
 * Launches MainActivity through the launcher intent under Robolectric, with no pairing set up. It
 * checks that the activity's screen state is Screen.Unpaired and that the composed UI shows both
 * the «Начальник» entry and the fingerprint sign-in entry.
 */
package ru.nornetia.vk.scanner

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.Launcher

/** Started from the launcher entry, a phone with no pairing shows Unpaired with the head-doctor entry. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /**
     * An empty rule is used because ActivityScenario starts the activity; the rule only finds the
     * composition that activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstScreenIsUnpairedWithHeadDoctorEntry() {
        val intent = Launcher.intent(ApplicationProvider.getApplicationContext(), "MainActivity")
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            scenario.onActivity { assertTrue((it as MainActivity).screen.value == Screen.Unpaired) }
            compose.onNodeWithText("Начальник").assertExists()
            compose.onNodeWithText("Вход по отпечатку пальца").assertExists()
        }
    }
}
