/*
 * Runs the staff screens of StaffActivity from its launcher entry against the staff-api stub
 * server. Each test seeds a fresh account through stub-admin and logs in by password. It then taps
 * enabled texts and waits with see until no loading text remains. The first test walks the rights,
 * the plan, a card's note and documents, rescheduling with a right withdrawn mid-dialog,
 * cancelling and logout. The second enrols the phone for fingerprint login, tries it refused and
 * then given, and revokes it. Picker and save intents are answered through Robolectric shadows,
 * and the fingerprint prompt through StubFinger.
 */
package ru.nornetia.vk.scanner

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.device.StubFinger
import stubs.host.Launcher

/** The staff jobs from the launcher entry, through the screen, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StaffFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * nanoTime suffixes keep the login, surname and order apart from other runs on the shared
     * server. order falls in 10..9009, which leaves room for order + 1 further down.
     */
    private val login = "staff" + System.nanoTime()
    private val surname = "Тестова" + System.nanoTime() % 100000
    private val order = 10 + System.nanoTime() % 9000

    private fun seed(body: String) = JSONObject(UrlTransport().post("https://staff-api.example/stub-admin/seed", emptyMap(),
        "application/json", body.toByteArray()).body.toString(Charsets.UTF_8))

    /**
     * The wait also needs no "Загружаю…" node, so a match on a screen that is still loading does
     * not count. It throws after 10 seconds.
     */
    private fun see(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("Загружаю…").fetchSemanticsNodes().isEmpty()
    }

    private fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    private fun click(node: SemanticsNodeInteraction) = node.apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Waits for the matcher first, then clicks the first matching node.
     */
    private fun click(matcher: SemanticsMatcher) = see(matcher).also { click(compose.onNode(matcher)) }

    /** Taps the button with the text once it is enabled: the app disables its buttons while an action runs, and such a tap is lost. */
    private fun click(text: String, substring: Boolean = false) = click(hasText(text, substring) and isEnabled())

    /**
     * Every account shares the password pw-1, and allowed lists its rights as JSON strings.
     */
    private fun account(vararg allowed: String) =
        """{"login": "$login", "password": "pw-1", "role": "staff", "allowed": [${allowed.joinToString { "\"$it\"" }}]}"""

    /** Mints an account, starts StaffActivity from its launcher entry and logs in by password. */
    private fun start(extra: String = ""): StaffActivity {
        // extra is spliced into the seed object after the accounts, so it must start with a comma.
        seed("""{"accounts": [${account("plan_read", "plan_cancel", "plan_schedule")}]$extra}""")
        lateinit var activity: StaffActivity
        // The activity is captured here for the shadows that later answer its intents.
        ActivityScenario.launch<StaffActivity>(Launcher.intent(ApplicationProvider.getApplicationContext(), "StaffActivity")).onActivity { activity = it }
        compose.onNodeWithText("Логин").performTextInput(login)
        compose.onNodeWithText("Пароль").performTextInput("pw-1")
        click("Войти")
        see("Мой доступ")
        return activity
    }

    /** Opens the schedule dialog on this run's operation, enters [time] with a reason and confirms up to the review. */
    private fun reschedule(time: String) {
        click(hasText("Изменить расписание") and hasAnyAncestor(hasText(surname, true)))
        compose.proposeSchedule(time, "Перенос по просьбе пациентки", 10_000)
        see("Ваш вариант", true)
    }

    /** Waits for the fingerprint prompt (androidx may hold it back 600 ms), then answers it. */
    private fun finger(answer: () -> Unit) {
        // Each check advances the main looper by 100 ms, so a delayed prompt gets posted and
        // StubFinger sees it waiting.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); StubFinger.waiting != null }
        answer()
    }

    /** Answers the picker or save intent the activity launched last with [uri]. */
    private fun answer(activity: Activity, uri: Uri) {
        // Takes the last intent started for a result and returns RESULT_OK with uri as its data.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun passwordLoginRightsPlanCardNoteDocumentsCancelAndLogout() {
        val activity = start(""", "patients": [{"name": "$surname Анна Петровна", "birth": "1980-02-03"}],
            "ops": [{"patient": 0, "date": "+0", "order": $order, "clinic_id": "lyadov", "volume": "Пункция", "pay": "ОМС"}]""")
        click("Мой доступ")
        see("Видеть расписание операций")
        // Three rights were granted, so three check marks are expected.
        check(compose.onAllNodesWithText("✓").fetchSemanticsNodes().size == 3)
        // Several back buttons can be present, and the first one is used.
        click(compose.onAllNodesWithText("‹ Назад")[0])
        see("$surname А.П.", true)
        click("План операций")
        see(CalendarLogic.dayTitle(CalendarLogic.today()))
        // An operation added on the server while the plan shows appears after «Обновить».
        seed("""{"patients": [{"name": "Новикова$order Вера Ивановна", "birth": "1975-04-05"}],
            "ops": [{"patient": 0, "date": "+0", "order": ${order + 1}, "clinic_id": "lyadov", "volume": "Пункция", "pay": "ОМС"}]}""")
        click("Обновить")
        see("Новикова$order В.И.", true)
        click("$surname А.П.", true)
        see("$surname Анна Петровна")
        see("Пункция", true)
        click("Добавить пометку")
        compose.onNodeWithText("Текст").performTextInput("Позвонить накануне")
        click("Сохранить")
        see("версия 1", true)
        see("Позвонить накануне")

        val pdf = "%PDF-1.4 staff upload".toByteArray()
        val picked = Uri.parse("content://picked/scan.pdf")
        // A provider under the picked authority answers getType with application/pdf. The bytes
        // come from the stream registered next.
        ShadowContentResolver.registerProviderInternal("picked", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "application/pdf"
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        shadowOf(activity.contentResolver).registerInputStream(picked, pdf.inputStream())
        click("Добавить документ")
        click("Открыть сканер")
        answer(activity, picked)
        see("Документ добавлен")
        see("Другое, стр. 1")
        val saved = ByteArrayOutputStream()
        // Captures what the app writes when saving, so it can be compared byte for byte with the
        // uploaded PDF.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("content://picked/saved.pdf"), saved)
        click("Просмотреть")
        answer(activity, Uri.parse("content://picked/saved.pdf"))
        see("Документ сохранён")
        check(saved.toByteArray().contentEquals(pdf))

        // Goes back from the card to the plan for the schedule steps.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        // A new time through the schedule dialog: saved, and the plan read back shows it.
        reschedule("09:40")
        compose.scheduleConfirm().performClick()
        see("Расписание сохранено в ВК.")
        see(hasText(surname, true) and hasText("09:40 · Лядова", true))
        // The right taken away on the server: the next save is refused, the dialog closes, the plan keeps 09:40.
        reschedule("10:05")
        // The schedule right is withdrawn on the server after the review is open, so this confirm
        // is refused.
        seed("""{"accounts": [${account("plan_read", "plan_cancel")}]}""")
        compose.scheduleConfirm().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ваш вариант", true).fetchSemanticsNodes().isEmpty() }
        // After a day forward and back, the plan must still show 09:40 for this operation.
        click("›")
        click("‹")
        see(hasText(surname, true) and hasText("09:40 · Лядова", true))
        check(compose.onAllNodes(hasText(surname, true) and hasText("10:05", true)).fetchSemanticsNodes().isEmpty())
        // The cancel button is picked inside this run's operation row, found by its surname
        // ancestor.
        click(compose.onNode(hasText("Отменить") and hasAnyAncestor(hasText(surname, true))))
        compose.onNodeWithText("Reason").performTextInput("Пациентка заболела")
        click("Отменить операцию")
        see(hasText(surname, true) and hasText("отменена", true))
        click("Выйти")
        see("Вход")
    }

    @Test
    fun enrolThisPhoneThenFingerprintLoginDevicesAndRevoke() {
        // No extra seed, because this test needs no patients or operations.
        start()
        click("Подключить отпечаток")
        see("Отпечаток подключён")
        click("Выйти")
        // The first attempt is refused: the app falls back to password login with a notice, and
        // the button stays for the next try.
        click("Войти по отпечатку")
        finger { StubFinger.refuse() }
        see("Подтверждение не выполнено. Доступен вход по паролю.")
        click("Войти по отпечатку")
        finger { StubFinger.give() }
        see("Мой доступ")
        click("Телефоны")
        see(" · этот телефон", true)
        // Revokes this phone. Reopening Телефоны must then offer enrolment again and list nothing
        // to revoke.
        click("Отключить")
        click("Телефоны")
        compose.waitForIdle()
        see("Подключить отпечаток")
        check(compose.onAllNodesWithText("Отключить").fetchSemanticsNodes().isEmpty())
        click("Выйти")
        see("Войти")
        // With no phone enrolled, the login offers no fingerprint button after logout.
        compose.onNodeWithText("Войти по отпечатку").assertDoesNotExist()
    }
}
