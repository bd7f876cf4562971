/*
 * Opens StaffActivity on its own and checks two login cases. First, there is no fingerprint button
 * before a phone is enrolled. Second, a token_invalid failure during an action drops the account,
 * clears the clinic and the busy flag, and shows the login with a notice.
 */
package ru.nornetia.vk.scanner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<StaffActivity>()

    @Test
    fun startsAtTheLoginWithoutFingerprintUntilAPhoneIsEnrolled() {
        compose.onNodeWithText("Вход").assertIsDisplayed()
        compose.onNodeWithText("Логин").assertExists()
        compose.onNodeWithText("Войти").assertIsDisplayed()
        compose.onNodeWithText("Войти по отпечатку").assertDoesNotExist()
    }

    @Test
    fun anEndedSessionOnTheServerReturnsToTheLogin() {
        val activity = compose.activity
        compose.runOnUiThread {
            // Fakes a signed-in state, then runs an action whose block throws. runBlocking on the
            // UI thread waits until action has handled the failure.
            activity.account = JSONObject().put("token", "t")
            activity.board.clinic = "Лядова"
            runBlocking { activity.action { throw StaffActivity.StaffFailure("token_invalid", JSONObject()) } }
        }
        compose.onNodeWithText("Сеанс завершён. Войдите снова.").assertIsDisplayed()
        compose.onNodeWithText("Войти").assertIsDisplayed()
        check(activity.board.clinic == "" && activity.account == null && !activity.busy)
    }
}
