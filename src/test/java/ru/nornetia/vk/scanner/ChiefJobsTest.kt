/*
 * Drives MainActivity through the head doctor's role in Robolectric. Every test runs inside
 * `start`, which signs in by fingerprint, pairs the phone by scanning a QR code minted by the
 * server, and waits on Home. Server data is shaped through `admin` calls. UI steps go through
 * `click`, which waits until the app is idle and the text is enabled. The tests check navigation
 * through `chiefPath` and `board.pane`, directory paging, inbox filters and statuses, and the web
 * section's cookie and result codes.
 */
package ru.nornetia.vk.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.StubCamera
import stubs.device.StubFinger
import stubs.host.Launcher

/** The head doctor's menu, panes, directory, inbox and web sections, from the start against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChiefJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: MainActivity

    /**
     * Posts the body to the admin route with no extra headers and parses the reply as a JSON
     * object. A reply that is not one throws, failing the test.
     */
    private fun admin(call: String, body: String = "{}") = JSONObject(UrlTransport().post(
        "https://clinic.scanner.example/stub-admin/$call", emptyMap(), "application/json", body.toByteArray()).body.toString(Charsets.UTF_8))

    /** Waits for a condition, giving the finger to any prompt that waits meanwhile. */
    private fun waitFor(condition: () -> Boolean) = compose.waitAsUser(30_000, condition)

    /**
     * True when at least one node carries the text; with `substring`, part of a node's text is
     * enough.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the text once the app is not busy: MainActivity.run drops a call made while another task runs. */
    private fun click(text: String, substring: Boolean = false) {
        waitFor { !app.busy.value && compose.enabled(text, substring).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling first brings the first enabled match into view inside a scrolled list before
        // tapping it.
        compose.enabled(text, substring).onFirst().performScrollTo().performClick()
    }

    /** Signs the head doctor in by fingerprint and pairs the phone with ВК through the app's own scanner. */
    private fun start(block: (ActivityScenario<Activity>) -> Unit) {
        // Prepared before launch, since the first steps tap the fingerprint sign-in and open the
        // scanner.
        val context = ApplicationProvider.getApplicationContext<Application>()
        StubFinger.ready(context)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // `use` closes the scenario after the block returns, so each test's activity ends with it.
        ActivityScenario.launch<Activity>(Launcher.intent(context, "MainActivity")).use { scenario ->
            scenario.onActivity { app = it as MainActivity }
            click("Вход по отпечатку пальца")
            click("Подключить ВК", substring = true)
            // The QR the server issues is set on the camera before the pairing tap, so the scanner
            // decodes it.
            StubCamera.showQr(admin("pairing-code").getString("qr"))
            click("Привязать телефон")
            waitFor { app.screen.value == Screen.Home && app.paired.value != null }
            click("Главная")
            waitFor { shown("ВК · привязан", substring = true) }
            block(scenario)
        }
    }

    @Test
    fun menuPagesNavigateAndPanesShowAccessChangesAndDiagnostics() = start {
        click("Все разделы")
        // Visits every page under the CLINIC and ADMIN tiles. After each tap and each back it
        // checks the last entry of `chiefPath`.
        for ((tile, pages) in listOf(ChiefPage.CLINIC to listOf(ChiefPage.CONSULT, ChiefPage.PATIENTS, ChiefPage.VISITS,
                ChiefPage.OPS, ChiefPage.DOCS, ChiefPage.REMOTE, ChiefPage.JOURNAL, ChiefPage.DEVICES),
                ChiefPage.ADMIN to listOf(ChiefPage.DAY, ChiefPage.SYSTEM))) {
            click(tile.title)
            for (page in pages) {
                click(page.title)
                waitFor { app.chiefPath.last() == page }
                click("‹ Назад")
                waitFor { app.chiefPath.last() == tile }
            }
            // This second back leaves the tile for the menu before the next tile is tapped.
            click("‹ Назад")
        }
        click(ChiefPage.CLINIC.title)
        click(ChiefPage.DOCS.title)
        click("Главная")
        waitFor { shown("Сегодня") }
        // Going two levels deep and tapping "Главная" resets the path to HOME alone, and the chief
        // mode stays unlocked.
        assertEquals(listOf(ChiefPage.HOME), app.chiefPath.toList())
        assertTrue(app.chiefUnlocked.value)
        click("Загрузить план")
        // `board.checked` is only set once a plan load has finished.
        waitFor { app.board.checked != null }
        // A plan that changes on the server between two loads is listed under "Изменения".
        admin("seed", """{"patients":[{"name":"Изменённая Ольга","birth":"1970-01-01"}],"ops":[{"patient":0,"date":"+0","order":9,"time":"23:59"}]}""")
        click("Обновить")
        waitFor { app.board.changes.isNotEmpty() }

        click("Начальник", substring = true)
        waitFor { shown("Мой доступ") }
        // The access pane's count equals the size of `accessTitles`, and the first three titles
        // are on screen.
        assertTrue(shown("${accessTitles.size} действий", substring = true))
        accessTitles.values.take(3).forEach { assertTrue(it, shown(it)) }
        click("‹ Назад")
        compose.onNode(hasContentDescription("Изменения")).performClick()
        waitFor { shown("Изменения") && shown("‹ Назад") }
        assertTrue(shown("● План на сегодня изменился", substring = true))
        click("‹ Назад")
        click("Все разделы")
        click("Версия и диагностика")
        waitFor { shown("ВК", substring = true) && shown("Android API", substring = true) }
        // The diagnostics line must match the SyncHealth label built from the same
        // `board.checked`.
        assertTrue(shown(SyncHealth.label("ВК", app.board.checked, false), substring = true))
    }

    @Test
    fun directorySearchFindsMintedPatientsAndPages() = start {
        // A random suffix keeps the surname unique, so patients seeded by other tests never appear
        // in the results.
        val surname = "Шефова" + UUID.randomUUID().toString().take(6)
        // 21 patients, numbered 10 to 30: one page of 20 and one more load for the last.
        val patients = (10..30).joinToString(",") { """{"name":"$surname Анна $it","birth":"1990-01-$it"}""" }
        admin("seed", """{"patients":[$patients]}""")
        compose.onNode(hasContentDescription("Поиск")).performClick()
        waitFor { shown("Пациентки") && compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(surname)
        click("Найти")
        // Checking the term as well ensures the 20 rows come from this search.
        waitFor { app.board.term == surname && app.board.result?.rows?.size == 20 }
        click("Загрузить ещё")
        waitFor { app.board.result?.rows?.size == 21 }
        assertTrue(shown("$surname Анна 30"))
        click("$surname Анна 30")
        waitFor { app.screen.value == Screen.PatientCard }
        assertEquals("$surname Анна 30", app.patientCard.value?.name)
    }

    @Test
    fun inboxListsFiltersShowsChangesStatusAndOpensVisitAndPlan() = start {
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val title = "Выписка " + UUID.randomUUID().toString().take(6)
        // Nine days ahead of today; the same day is expected as the calendar's title at the end.
        val day = CalendarLogic.today().plusDays(9)
        // A document whose operation has no day yet is listed with the rest.
        val undated = "Без даты " + UUID.randomUUID().toString().take(6)
        admin("seed", """{"patients":[{"name":"Входящева Мария","birth":"1985-03-04"}],
            "inbox":[{"title":"$title","patient":0,"operation_day":"$day","file":"${Base64.getEncoder().encodeToString(png)}"},
                {"title":"$undated","patient":0,"operation_day":null,"file":"${Base64.getEncoder().encodeToString(png)}"}]}""")
        /** Pages the inbox on until the document shows (other tests' documents may come first). */
        fun find(text: String) = waitFor {
            // Taps "Загрузить ещё" only while the app is idle and the text is still missing, then
            // checks again on the next round.
            if (!shown(text, substring = true) && shown("Загрузить ещё") && !app.busy.value) click("Загрузить ещё")
            shown(text, substring = true)
        }
        click("Входящие документы")
        find(title)
        find(undated)
        // The review filter hides the still-new document until it is moved to review.
        click(InboxFilter.REVIEW.label)
        waitFor { !shown(title, substring = true) }
        click(InboxFilter.NEW.label)
        click(title, substring = true)
        waitFor { shown("1 / 1") }
        click("На проверку")
        compose.onNode(hasSetTextAction()).performTextInput("Проверить подпись")
        click("Сохранить")
        // After saving, the document's line shows the patient with the new status.
        waitFor { shown("Входящева Мария · На проверке") }
        click("‹ К списку")
        click(InboxFilter.REVIEW.label)
        find("$title · Входящева Мария · На проверке")

        click(title, substring = true)
        // Creating a visit opens the card of the document's patient.
        click("Создать приём")
        waitFor { app.screen.value == Screen.PatientCard }
        assertEquals("Входящева Мария", app.patientCard.value?.name)
        waitFor { !app.busy.value }
        click("Назад")
        waitFor { app.screen.value == Screen.Home }
        click("Входящие документы")
        click(InboxFilter.REVIEW.label)
        find(title)
        click(title, substring = true)
        // Planning a duty opens the calendar at the document's operation day, titled with
        // `dayTitle` and a capital first letter.
        click("Запланировать дежурство")
        waitFor { app.screen.value == Screen.Calendar }
        waitFor { shown(CalendarLogic.dayTitle(day).replaceFirstChar { it.uppercase() }) }
    }

    @Test
    fun webSectionOpensWithServerTicketCookieAndItsResultsAreHandled() = start { scenario ->
        /** Opens the REMOTE section from the menu and returns the request that started ChiefWebActivity. */
        fun open(): Intent {
            click("Все разделы")
            click(ChiefPage.CLINIC.title)
            click(ChiefPage.REMOTE.title)
            click(WebSection.REMOTE.title)
            // Peeking waits without consuming; the next line removes the intent, so a later `open`
            // sees only its own request.
            waitFor { shadowOf(app).peekNextStartedActivityForResult() != null }
            return shadowOf(app).nextStartedActivityForResult.intent
        }
        val started = open()
        assertEquals(ChiefWebActivity::class.java.name, started.component?.className)
        // As on a phone, the covered app is stopped (and the head doctor's mode locked) while the section shows.
        scenario.moveToState(Lifecycle.State.CREATED)
        // The web section is built from the very intent MainActivity started.
        val web = Robolectric.buildActivity(ChiefWebActivity::class.java, started).setup().get()
        val url = "https://clinic.scanner.example/remote"
        waitFor { shadowOf(findView(web.window.decorView) { it as? WebView }!!).lastLoadedUrl == url }
        val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
        // The cookie must hold `mir_device=`. Fetching the page with it returns the page's heading
        // and status 200.
        assertTrue(cookie, cookie.contains("mir_device="))
        val page = UrlTransport().get(url, mapOf("Cookie" to cookie))
        assertEquals(200, page.status)
        assertTrue(page.body.toString(Charsets.UTF_8).contains("<h1>/remote</h1>"))

        // "Главная" in the web section: RESULT_OK takes the app home, also after the finger that the lock asks for.
        findView(web.window.decorView) { (it as? android.widget.Button)?.takeIf { b -> b.text == "Главная" } }!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        // The web section's result is handed back to MainActivity by hand, as if it had returned.
        scenario.onActivity { shadowOf(it).receiveResult(started, shadowOf(web).resultCode, null) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The lock applied while stopped needs the finger before the chief pages show again.
        click("Вход по отпечатку пальца")
        waitFor { app.chiefUnlocked.value && shown("Сегодня") }
        assertEquals(listOf(ChiefPage.HOME), app.chiefPath.toList())
        assertEquals(Pane.TODAY, app.board.pane)
        assertEquals(Screen.Home, app.screen.value)

        // A saved calendar form: the calendar is refreshed on return, and the finger brings back the page that was left.
        val again = open()
        scenario.moveToState(Lifecycle.State.CREATED)
        // CALENDAR_SAVED sets `refreshCalendarOnResume`, unlike the plain RESULT_OK above.
        scenario.onActivity { shadowOf(it).receiveResult(again, ChiefWebActivity.CALENDAR_SAVED, null) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(app.refreshCalendarOnResume)
        click("Вход по отпечатку пальца")
        waitFor { app.chiefUnlocked.value && shown(ChiefPage.REMOTE.title) }
        // This time the finger restores the MORE pane and the path to the REMOTE page.
        assertEquals(Pane.MORE, app.board.pane)
        assertEquals(listOf(ChiefPage.HOME, ChiefPage.CLINIC, ChiefPage.REMOTE), app.chiefPath.toList())
    }

    /**
     * Depth-first search: a view is tested before its children, and the first non-null match wins.
     */
    private fun <T> findView(view: android.view.View, match: (android.view.View) -> T?): T? = match(view)
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), match) } }
}
