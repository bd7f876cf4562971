/*
 * Seeds a uniquely named patient with 21 visits and one operation on the stub server, then pairs
 * the phone as the chief. It walks the saved-visits list into the patient card, then through the
 * card's sheet, its document pages and its notes. ApiClient calls reuse the app's stored pairing
 * and a token from vkToken, both to add setup data and to read back what the UI changed. click
 * waits until the activity is not busy, so each step starts after the previous request settles.
 * The test ends by adding a two-page PDF through the card and comparing its bytes on the server.
 */
package ru.nornetia.vk.scanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.StubCamera
import stubs.device.StubFinger
import stubs.host.Launcher

/** Jobs 14–15: recent visits → patient card, consult sheet, document pages, notes, a document added through the card. */
@RunWith(RobolectricTestRunner::class)
class PatientCardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val transport = UrlTransport()
    /**
     * Set inside onActivity before any helper runs; click and api read busy and paired from it.
     */
    private lateinit var activity: MainActivity

    /**
     * Same stub-admin call as in the pairing tests, fixed to the clinic host.
     */
    private fun admin(call: String, body: String) = JSONObject(transport.post("https://clinic.scanner.example/stub-admin/$call",
        emptyMap(), "application/json", body.toByteArray()).body.toString(Charsets.UTF_8))

    /** Waits, giving the finger whenever the app asks for it. */
    private fun until(done: () -> Boolean) = compose.waitAsUser(20_000, done)

    /**
     * A timeout is rethrown as an AssertionError naming the awaited text, so a failing run shows
     * which step stalled.
     */
    private fun waitFor(text: String) = try { until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }
        catch (e: Throwable) { throw AssertionError("waiting for $text", e) }

    private fun click(text: String) {
        waitFor(text)
        // Waiting for busy to clear as well as for the node keeps a tap from landing while a
        // request is still running.
        until { !activity.busy.value && compose.enabled(text).fetchSemanticsNodes().isNotEmpty() }
        compose.enabled(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Signs in as the head doctor and pairs the phone with ВК through the app's UI. */
    private fun pairAsChief() {
        // StubFinger is readied before the first sign-in tap.
        StubFinger.ready(ApplicationProvider.getApplicationContext())
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.CAMERA)
        click("Вход по отпечатку пальца")
        // The QR is staged before navigating, so the scan started by «Привязать телефон» reads it.
        StubCamera.showQr(admin("pairing-code", "{}").getString("qr"))
        click("Все разделы"); click("Подключения"); click("Привязать телефон")
        until { activity.paired.value != null }
    }

    /**
     * vkToken suspends, so runBlocking fetches the token. The result pairs an ApiClient on the
     * paired base URL with that token.
     */
    private fun api() = ApiClient(activity.paired.value!!.baseUrl, transport) to runBlocking { activity.vkToken(activity.paired.value!!, false) }

    @Test
    fun visitsPageOnAndCardShowsSheetDocumentsAndNotes() {
        // The random suffix keeps the name unique, so text lookups match only this run's patient.
        val name = "Карточкина ${UUID.randomUUID().toString().take(8)}"
        // Later than any earlier run's visits, so this patient's rows come first in the list.
        val day = "+" + (4000 + System.currentTimeMillis() / 10_000 % 100_000)
        // 21 visits is one more than the 20 rows the first page shows, which makes «Ещё приёмы»
        // appear.
        val visits = (1..21).joinToString(",") { """{"consult_date":"$day","text":"Осмотр $it"}""" }
        val id = admin("seed", """{"patients":[{"name":"$name","birth":"1980-02-03","visits":[$visits]}],
            "ops":[{"patient":0,"date":"$day","volume":"Пластика связки"}]}""").getJSONArray("patients").getString(0)
        ActivityScenario.launch<Activity>(Launcher.intent(ApplicationProvider.getApplicationContext(), "MainActivity")).use { scenario ->
            scenario.onActivity { activity = it as MainActivity }
            pairAsChief()
            val (api, token) = api()
            // A LAB page numbered 1 is uploaded with a fresh UUID; the card later lists it as
            // «Анализ, стр. 1».
            api.uploadPatientDocument(token, id, pngBytes(), "page.png", "image/png", DocType.LAB, 1, UUID.randomUUID().toString())
            api.createNote(token, id, "reminder", "Позвонить")

            click("Главная"); click("Все разделы"); click("Врачебный кабинет"); click("Сохранённые приёмы"); click("Список сохранённых приёмов")
            waitFor("Ещё приёмы")
            // The first page holds exactly 20 openPatient rows.
            assertEquals(20, compose.onAllNodesWithTag("openPatient").fetchSemanticsNodes().size)
            click("Ещё приёмы")
            until { compose.onAllNodesWithTag("openPatient").fetchSemanticsNodes().size > 20 }
            // Row 0 is this patient's visit, because its day sorts ahead of earlier runs.
            compose.onAllNodesWithTag("openPatient")[0].performScrollTo().performClick()
            // The card counts all 21 of the patient's saved visits.
            waitFor("Сохранённых приёмов: 21")
            listOf(name, "Приём: ", "Позвонить", "Пластика связки", "Анализ, стр. 1").forEach { waitFor(it) }

            compose.onAllNodesWithText("Консультативный лист")[0].performScrollTo().performClick()
            waitFor("Назад к карточке")
            // The sheet is rendered in a WebView. The test finds that view in the view tree and
            // waits until the HTML it last loaded contains the patient name.
            until { webView(activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(name) } == true }
            click("Назад к карточке")
            compose.onAllNodesWithTag("openDocument")[0].performScrollTo().performClick()
            until { compose.onAllNodes(hasContentDescription("Страница документа")).fetchSemanticsNodes().isNotEmpty() }
            click("Назад к карточке")

            // Notes: an empty one is refused, then add, edit and delete, each read back.
            click("Добавить пометку")
            click("Другое")
            // Save stays disabled for empty text and for whitespace-only text.
            compose.onNodeWithText("Сохранить").assertIsNotEnabled()
            compose.onNodeWithText("Текст").performTextInput("   ")
            compose.onNodeWithText("Сохранить").assertIsNotEnabled()
            // The field is found by its current content "   " and that text is replaced.
            compose.onNodeWithText("   ").performTextReplacement("Анализы готовы")
            click("Сохранить")
            // The server must then hold both the seeded reminder and the new note.
            until { api.patientNotes(token, id).map { it.text }.toSet() == setOf("Позвонить", "Анализы готовы") }
            until { compose.enabled("Изменить").fetchSemanticsNodes().size >= 2 }
            // The seeded reminder's «Изменить» comes first, so index 1 edits the note just added.
            compose.enabled("Изменить")[1].performScrollTo().performClick()
            compose.onNodeWithText("Анализы готовы").performTextReplacement("Анализы в норме")
            click("Сохранить")
            // The edit must reach the server as the "other" note with version 2.
            until { api.patientNotes(token, id).single { it.label == "other" }.let { it.text to it.version } == ("Анализы в норме" to 2) }
            until { compose.enabled("Удалить").fetchSemanticsNodes().size >= 2 && compose.onAllNodesWithText("версия 2", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // A warning button's label takes the button's error colour.
            val label = mutableListOf<TextLayoutResult>()
            // Asks the second «Удалить» for its text layout through the semantics action, so the
            // label's colour can be compared with Orb.err.
            compose.enabled("Удалить")[1].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(label)
            assertEquals(Orb.err, label.single().layoutInput.style.color)
            compose.enabled("Удалить")[1].performScrollTo().performClick()
            // The first tap opens a confirmation; the last «Удалить» node is its button.
            compose.onAllNodesWithText("Удалить").onLast().performClick()
            // After deletion only the reminder is left.
            until { api.patientNotes(token, id).map { it.text } == listOf("Позвонить") }

            // A two-page PDF added through the card reaches the server and pages through.
            val pdf = File.createTempFile("card", ".pdf").apply { writeBytes(twoPagePdf()) }
            click("Добавить документ"); click("Открыть сканер")
            click(DocType.LAB.title); click("Выбрать JPEG, PNG или PDF")
            val shadow = shadowOf(activity)
            // Answers the picker the app started with RESULT_OK and the file's Uri, as if the user
            // had chosen it.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
            waitFor("Страница 1 из 2")
            click("Отправить в эту карточку")
            // The card now has two documents, and the last one's bytes must equal the PDF exactly.
            until { api.patientCard(token, id).documents.size == 2 }
            assertTrue(twoPagePdf().contentEquals(api.patientDocument(token, id, api.patientCard(token, id).documents.last().id)))
            click("Завершить")
            // After «Завершить» the card lists both documents, and index 1 is the PDF.
            until { compose.onAllNodesWithTag("openDocument").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithTag("openDocument")[1].performScrollTo().performClick()
            waitFor("Страница 1 из 2")
            // «→» turns to the second page.
            click("→")
            waitFor("Страница 2 из 2")
        }
    }

    /**
     * Searches the view tree depth-first and returns the first WebView it meets, or null.
     */
    private fun webView(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * A minimal PDF: one Pages node with Count 2 and two Page kids, which the viewer reports as
     * «Страница 1 из 2».
     */
    private fun twoPagePdf() = ("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 /MediaBox [0 0 200 300] >> endobj\n" +
        "2 0 obj << /Type /Page /Parent 1 0 R >> endobj\n3 0 obj << /Type /Page /Parent 1 0 R >> endobj\n%%EOF\n").toByteArray()

    /**
     * A blank 40×60 ARGB bitmap encoded as PNG; PNG is lossless, so the quality value has no
     * effect.
     */
    private fun pngBytes(): ByteArray = java.io.ByteArrayOutputStream().also {
        android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
