package ru.nornetia.vk.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.StubCamera
import stubs.host.Launcher
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Today, my calendar and the operations plan, from the start against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class TodayCalendarOpsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val transport = UrlTransport()
    private val tag = UUID.randomUUID().toString().take(6)
    private lateinit var app: MainActivity

    private fun admin(host: String, call: String, body: String = "{}") = JSONObject(
        String(transport.post("https://$host/stub-admin/$call", emptyMap(), "application/json", body.toByteArray()).body))

    /** Runs [block] while the stand-in server drops every call to [host]. */
    private fun whileDown(host: String, block: () -> Unit) {
        admin(host, "outage", """{"host":"$host","seconds":60}""")
        try {
            block()
        } finally {
            admin(host, "outage", """{"host":"$host","seconds":0}""")
        }
    }

    /** Waits, giving the finger whenever the app asks for it. */
    private fun until(done: () -> Boolean) = compose.waitAsUser(40_000, done)

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** Taps the text once the app is not busy: MainActivity.run drops a call made while another task runs. */
    private fun click(text: String, substring: Boolean = false): Unit =
        until { !app.busy.value && compose.enabled(text, substring).fetchSemanticsNodes().isNotEmpty() }.let { compose.enabled(text, substring).onFirst().tap() }

    /** Picks an item of an open menu, the last node with the text (a menu is drawn above the screen). */
    private fun pick(text: String) = compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()

    /** Signs in as the head doctor and pairs ВК and Ординаторская through the app's own QR screens. */
    private fun start(body: () -> Unit) {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch<Activity>(Launcher.intent(ApplicationProvider.getApplicationContext(), "MainActivity")).use { scenario ->
            scenario.onActivity { app = it as MainActivity }
            click("Вход по отпечатку пальца")
            until { app.chiefUnlocked.value }
            click("Подключить ВК", true)
            StubCamera.showQr(admin("clinic.scanner.example", "pairing-code").getString("qr"))
            click("Привязать телефон")
            until { app.paired.value != null }
            if (!shown("Подключить Ординаторскую")) click("Подключить Ординаторскую", true)
            StubCamera.showQr(admin("admin.scanner.example", "pairing-code").getString("qr"))
            click("Подключить Ординаторскую")
            until { app.ordPaired.value != null }
            if (!shown("Сегодня")) click("Главная")
            body()
        }
    }

    private fun seed(json: String) = admin("clinic.scanner.example", "seed", json)

    /** A time later today in Moscow, so the operation is the next one. */
    private val soon = LocalTime.now(CalendarLogic.MSK).plusMinutes(20).let { if (it.hour == 0 && it.minute < 20) LocalTime.of(23, 59) else it }
        .format(DateTimeFormatter.ofPattern("HH:mm"))

    @Test
    fun todayShowsCountsAndNextOperationAndRefreshReadsTheServer() = start {
        seed("""{"patients":[{"name":"Сегодняшняя$tag Анна Ивановна","birth":"1970-01-01"}],
            "ops":[{"patient":0,"date":"+0","order":1,"time":"$soon","clinic_id":"guta","volume":"Проба"}]}""")
        click(if (shown("Загрузить план")) "Загрузить план" else "Обновить")
        until { app.board.tasks != null && app.board.ops != null }
        val ops = app.board.ops!!.size
        val tasks = app.board.tasks!!
        until { shown("Сегодняшняя$tag", true) && shown(soon) }
        compose.onNode(hasText("Операции") and hasText("$ops")).assertExists()
        compose.onNode(hasText("Дела") and hasText("$tasks")).assertExists()
        seed("""{"events":[{"date":"+0","kind":"visit","kind_t":"Приём","title":"Дело $tag","time_from":"10:00"}],
            "patients":[{"name":"Ещё$tag Вера","birth":"1971-01-01"}],"ops":[{"patient":0,"date":"+0","order":2,"time":"23:59"}]}""")
        click("Обновить")
        until { shown("Операции") && compose.onAllNodes(hasText("Операции") and hasText("${ops + 1}")).fetchSemanticsNodes().isNotEmpty() }
        until { compose.onAllNodes(hasText("Дела") and hasText("${tasks + 1}")).fetchSemanticsNodes().isNotEmpty() }
        // Cards opened from the next operation and from the search show under «Недавние», newest first, and open again.
        click("Карточка")
        until { app.patientCard.value?.name == "Сегодняшняя$tag Анна Ивановна" }
        click("Главная")
        compose.onNode(hasContentDescription("Поиск")).performClick()
        until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Ещё$tag")
        click("Найти")
        click("Ещё$tag Вера")
        until { app.patientCard.value?.name == "Ещё$tag Вера" }
        click("Главная")
        until { shown("Недавние") }
        val top = { text: String -> compose.onAllNodesWithText(text).let { it[it.fetchSemanticsNodes().size - 1] }.fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Ещё$tag Вера") < top("Сегодняшняя$tag Анна Ивановна") && top("Недавние") < top("Ещё$tag Вера"))
        compose.onAllNodesWithText("Сегодняшняя$tag Анна Ивановна").let { it[it.fetchSemanticsNodes().size - 1] }.tap()
        until { app.patientCard.value?.name == "Сегодняшняя$tag Анна Ивановна" && app.screen.value == Screen.PatientCard }
        click("Главная")
        click("Очистить недавние")
        until { !shown("Недавние") }
    }

    @Test
    fun myCalendarShowsEventsInEachViewMovesAndKeepsAnOfflineCopy() = start {
        val today = CalendarLogic.today()
        // Another day of this month.
        val other = if (today.dayOfMonth > 1) today.withDayOfMonth(1) else today.plusDays(1)
        seed("""{"events":[{"date":"+0","kind":"visit","kind_t":"Приём","title":"Приём $tag","time_from":"15:00","time_to":"16:00"},
            {"date":"${"%+d".format(other.toEpochDay() - today.toEpochDay())}","kind":"visit","kind_t":"Приём","title":"День $tag","time_from":"11:00"}]}""")
        click("Дела")
        until { shown("Приём $tag") }
        // Month view: a tapped day becomes the selected one and shows its events.
        compose.onNodeWithTag("date-$other").tap()
        until { shown("День $tag") && !shown("Приём $tag") }
        compose.onNodeWithTag("date-$today").tap()
        until { shown("Приём $tag") }
        click("Неделя")
        until { shown("Приём $tag") }
        compose.onNodeWithTag("calNext").tap()
        until { !shown("Приём $tag") }
        compose.onNodeWithTag("calToday").tap()
        until { shown("Приём $tag") }
        click("Список")
        until { shown("Приём $tag") }
        whileDown("admin.scanner.example") {
            compose.onNodeWithTag("calReload").tap()
            until { shown("Нет связи — показана последняя сохранённая загрузка", true) }
            until { shown("Приём $tag") }
        }
    }

    @Test
    fun operationsPlanFiltersOpensReschedulesAndRecordsPreparation() = start {
        val op = seed("""{"patients":[{"name":"Планова$tag Ольга Петровна","birth":"1965-05-05"}],
            "ops":[{"patient":0,"date":"+0","order":7,"time":"23:58","clinic_id":"lyadov","volume":"Проба $tag"}]}""")
            .getJSONArray("ops").getString(0)
        click("Операции")
        until { app.screen.value == Screen.Calendar }
        click("Все клиники")
        pick("Лядова")
        until { shown("Планова$tag", true) }
        click("Все статусы")
        pick("отменена")
        until { !shown("Планова$tag", true) }
        click("отменена")
        pick("Все статусы")
        until { shown("Планова$tag", true) }
        // Preparation: the first step confirmed with its reason.
        click("Подготовка · № ${op.takeLast(8)}")
        click("Подтвердить")
        compose.onNode(hasSetTextAction() and hasText("Основание")).performTextInput("Анализы в карте")
        click("Сохранить отметку")
        until { shown("Сохранено во Врачебном контуре.") }
        click("К плану")
        // A new time: the editor's first look at VK fails and confirm repeats it, sending no change;
        // then the new time is refused while the server's operations host drops the call, then saved.
        whileDown("clinic.example") {
            click("Изменить расписание")
            until { shown("ВК не ответил. Расписание не отправлено.") }
        }
        compose.scheduleConfirm().performClick()
        compose.proposeSchedule("09:15", "Перенос $tag", 40_000)
        until { shown("Ваш вариант", true) }
        whileDown("clinic.example") {
            compose.scheduleConfirm().performClick()
            until { shown("Результат неизвестен. Проверим ту же запись без повторного изменения.") }
        }
        compose.scheduleConfirm().performClick()
        // Saved: the editor closes and the plan, loaded again from the server, shows the new time.
        until { !shown("Ваш вариант", true) && shown("09:15", true) }
        click("Открыть карточку")
        until { shown("Планова$tag Ольга Петровна", true) && app.screen.value != Screen.Calendar }
    }
}
