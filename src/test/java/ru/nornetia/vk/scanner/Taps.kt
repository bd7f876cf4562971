package ru.nornetia.vk.scanner

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf
import stubs.device.StubFinger
import java.time.Duration

/** Lets the main looper's clock move on, so that delays the app and the prompt post come due while a test waits. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** Waits as a user would: the main looper's clock runs and the finger is given whenever the app asks; a timeout prints the screen. */
fun ComposeTestRule.waitAsUser(timeoutMillis: Long, done: () -> Boolean) = try {
    waitUntil(timeoutMillis) {
        if (StubFinger.waiting != null) StubFinger.give()
        idleMain()
        done()
    }
} catch (e: ComposeTimeoutException) {
    println(onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    throw e
}

/** The enabled nodes with the text: a button the app has disabled while it is busy takes no tap. */
fun ComposeTestRule.enabled(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
    onAllNodes(hasText(text, substring) and isEnabled())

/** The schedule editor's confirm button: the last tappable node with the empty label the editor gives it. */
fun ComposeTestRule.scheduleConfirm() = onAllNodes(hasText("") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }

/** Once the open schedule editor shows its four fields and nothing loads, enters a new time and a reason and confirms up to the review. */
fun ComposeTestRule.proposeSchedule(time: String, reason: String, timeoutMillis: Long) {
    val fields = { onAllNodes(hasSetTextAction()) }
    waitAsUser(timeoutMillis) {
        fields().fetchSemanticsNodes().size == 4 && onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
    }
    fields()[1].performTextReplacement(time)
    fields()[3].performTextInput(reason)
    scheduleConfirm().assertIsEnabled().performClick()
}
