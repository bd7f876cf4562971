package ru.nornetia.vk.scanner

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets the main looper's clock move on, so that delays the app and the prompt post come due while a test waits. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** The enabled nodes with the text: a button the app has disabled while it is busy takes no tap. */
fun ComposeTestRule.enabled(text: String, substring: Boolean = false): SemanticsNodeInteractionCollection =
    onAllNodes(hasText(text, substring) and isEnabled())
