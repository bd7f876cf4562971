/*
 * Drives MainActivity under Robolectric with native graphics against the stub server at
 * clinic.scanner.example. QR codes and photos come through StubCamera, and picked files come
 * through Robolectric's shadows. Each test seeds a patient through stub-admin, signs in and pairs
 * on screen, then taps texts and checks the outcome by reading back the server's stored files.
 * Every tap waits first for an enabled node, so a button disabled while the app works is never
 * tapped. The camera image and any QR must be set before the tap that opens the camera.
 */
package ru.nornetia.vk.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.device.StubCamera
import stubs.host.Launcher
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Polygon
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Jobs 9–13: an attach session, a shot page, a picked file, finishing, the document drafts, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Ends any outage a failed test left behind, so the next test starts with the host answering.
     */
    @After
    fun serverBack() {
        outage(0)
    }

    private fun outage(seconds: Int) = admin("outage", """{"host":"clinic.scanner.example","seconds":$seconds}""")

    /**
     * A null body posts zero bytes. Either way the reply is parsed as JSON, so every admin call
     * used here must answer with a JSON object.
     */
    private fun admin(call: String, body: String? = null): JSONObject = JSONObject(UrlTransport().run {
        val url = "https://clinic.scanner.example/stub-admin/$call"
        if (body == null) post(url, emptyMap(), "application/json", ByteArray(0)) else post(url, emptyMap(), "application/json", body.toByteArray())
    }.body.toString(Charsets.UTF_8))

    private fun launch(): ActivityScenario<Activity> {
        // Granted before launch so the scanner screens open without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return ActivityScenario.launch(Launcher.intent(app, "MainActivity"))
    }

    /** Waits until [what] holds, letting the main looper's clock run and giving the finger whenever the app asks for it. */
    private fun until(what: String, condition: () -> Boolean) = try {
        // A timeout is rethrown as an AssertionError naming what was awaited, with the original
        // failure as its cause.
        compose.waitAsUser(30_000, condition)
    } catch (e: Throwable) {
        throw AssertionError("waiting for $what", e)
    }

    /** Waits for a text on screen (enabled, when asked). */
    private fun waitFor(text: String, substring: Boolean = false, enabled: Boolean = false) = until(text) {
        (if (enabled) compose.enabled(text, substring) else compose.onAllNodesWithText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The chief menu's sections, drawn under the "Все разделы" pane. */
    private fun menu() {
        // The menu counts as ready once its sections are already listed or the pane button can be
        // tapped. The pane is opened only in the second case.
        until("the chief menu") { shown("Врачебный кабинет") || compose.enabled("Все разделы").fetchSemanticsNodes().isNotEmpty() }
        if (!shown("Врачебный кабинет")) tap("Все разделы")
    }

    private fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring, enabled = true)
        // Scrolling is best effort: a node outside any scrollable container fails the scroll but
        // can still be clicked.
        runCatching { compose.enabled(text, substring).onFirst().performScrollTo() }
        compose.enabled(text, substring).onFirst().performClick()
    }

    /** Chief sign-in by finger, then pairing with ВК by a minted code shown to the camera. */
    private fun signInAndPair() {
        tap("Вход по отпечатку пальца")
        menu()
        tap("Подключения")
        // The code must be on StubCamera before the tap that starts the camera.
        StubCamera.showQr(admin("pairing-code", "{}").getString("qr"))
        tap("Привязать телефон")
        waitFor("Телефон привязан к ВК", substring = true)
        compose.waitForIdle()
        // After pairing the app may stay on a result screen, and going home brings back the chief
        // menu.
        if (shown("Главная")) tap("Главная")
        menu()
    }

    private fun openDocs() {
        menu()
        tap("Врачебный кабинет")
        tap("Документы и сканер")
    }

    /**
     * The name goes into the JSON unescaped. The reply's first patient id identifies the patient
     * just seeded.
     */
    private fun patient(name: String): String = admin("seed", """{"patients":[{"name":"$name","birth":"1985-03-02",
        "visits":[{"consult_date":"+40","saved_at":"+40","text":"Осмотр"}]}]}""").getJSONArray("patients").getString(0)

    /** From the chief menu to the patient's card and its direct document session. */
    private fun openCardSession(name: String) {
        openDocs()
        tap("Документы из карточки")
        // Matches only the enabled open button next to this name, so other patients on the shared
        // server's list are not opened.
        val open = hasText("Открыть карточку") and hasAnySibling(hasText(name)) and isEnabled()
        until(name) { compose.onAllNodes(open).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(open).onFirst().performScrollTo().performClick()
        tap("Добавить документ")
        tap("Открыть сканер")
        tap("Анализ")
    }

    /**
     * query is a raw query string such as attach_id=… or patient_id=…. Each stored file comes back
     * as a JSON object with its bytes in Base64.
     */
    private fun files(query: String) = admin("files?$query").getJSONArray("files").let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** The app's picker answered with a content URI that Robolectric's ContentResolver serves. */
    private fun pick(scenario: ActivityScenario<Activity>, name: String, bytes: ByteArray) {
        tap("Выбрать JPEG, PNG или PDF")
        val uri = Uri.parse("content://picked.files/$name")
        scenario.onActivity {
            shadowOf(it.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            // Takes the intent the app launched and checks that it is an open-document request. It
            // then answers with the registered URI, as the system picker would.
            val asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The send button shows once the app has read the file and opened its review.
        waitFor("Отправить в эту карточку")
    }

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 120×160 image, black except for a white block inset by 10 pixels on each side.
        ImageIO.write(BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run { color = Color.WHITE; fillRect(10, 10, 100, 140) }
        }, "png", it)
    }.toByteArray()

    /**
     * Two 300×400 pages. The test compares the server's copy with these bytes, so they must reach
     * the server unchanged.
     */
    private val twoPagePdf = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
        "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n" +
        "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n" +
        "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n").toByteArray()

    /** A white sheet with lines of text, a little turned, on a dark table. */
    private fun sheetPhoto() {
        val image = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            // The background is dark and 600×800. The white quadrilateral's corners are skewed by
            // up to 20 pixels so the sheet sits slightly turned. Seven grey strokes run from y 200
            // to 560, each dropping 10 pixels.
            color = Color(50, 45, 40); fillRect(0, 0, 600, 800)
            color = Color.WHITE; fillPolygon(Polygon(intArrayOf(110, 500, 520, 90), intArrayOf(90, 110, 700, 690), 4))
            color = Color(90, 90, 90); stroke = BasicStroke(3f)
            for (y in 200..600 step 60) drawLine(160, y, 440, y + 10)
        }
        val file = folder.newFile()
        ImageIO.write(image, "jpg", file)
        // StubCamera.IMAGE_PROPERTY points the camera at this JPEG. The file lives in the
        // temporary folder and is removed with it after the test.
        System.setProperty(StubCamera.IMAGE_PROPERTY, file.path)
    }

    /** Shoots a page, takes the found outline, turns the page, blacks out its middle and sends it. */
    private fun shootAndSend(n: Int) {
        tap("Снять страницу $n")
        tap("Снять")
        tap("Дальше")
        tap("Повернуть")
        waitFor("Отправить", enabled = true)
        // The page lies between the hint above it and the buttons below: a stroke across its middle.
        val top = compose.onNode(hasText("Проведите пальцем", substring = true)).fetchSemanticsNode().boundsInRoot.bottom
        val bottom = compose.onNode(hasText("Повернуть")).fetchSemanticsNode().boundsInRoot.top
        compose.onRoot().performTouchInput {
            // Example: a hint bottom of 200 and a button top of 700 give y 450 and dy 100. The
            // stroke runs diagonally from 35% to 65% of the width, between 350 and 550, well
            // inside the page.
            val y = (top + bottom) / 2
            val dy = (bottom - top) / 5
            swipe(Offset(width * 0.35f, y - dy), Offset(width * 0.65f, y + dy), 400L)
        }
        tap("Отправить")
    }

    @Test
    fun attachSessionShotPagesRetryEraseAndFinish() {
        val patientId = patient("Съёмкина Вера Ильинична")
        sheetPhoto()
        launch().use { scenario ->
            signInAndPair()
            openDocs()
            StubCamera.showQr(admin("attach-ticket", """{"patient_id":"$patientId"}""").getString("qr"))
            tap("Сканировать QR карточки")
            waitFor("Отправлено на сервер")
            var session: Screen.InSession? = null
            // The attach id and check code are read from the activity's screen state. The cast
            // fails if the session screen is not the current one.
            scenario.onActivity { session = (it as MainActivity).screen.value as Screen.InSession }
            val attach = "attach_id=${session!!.attachId}"
            // The check code must be six digits and must also appear on screen.
            assertTrue(session!!.checkCode.matches(Regex("\\d{6}")))
            waitFor(session!!.checkCode, substring = true)
            sheetPhoto()
            tap("Анализ")

            shootAndSend(1)
            waitFor("Страница 1 (анализ) принята", substring = true)
            // single() also proves that only page 1 has reached this attachment so far.
            val jpeg = Base64.getDecoder().decode(files(attach).single().getString("bytes"))
            val page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            // The portrait sheet turned by Повернуть must arrive wider than it is tall.
            assertTrue("turned to landscape", page.width > page.height)
            val middle = page.getPixel(page.width / 2, page.height / 2)
            // The center lies under the swipe, so it must be black. A point at a tenth of each
            // side must be light, which the dark table would not be if the photo had not been
            // cropped to the sheet.
            val corner = page.getPixel(page.width / 10, page.height / 10)
            assertTrue("blacked out", android.graphics.Color.red(middle) < 40 && android.graphics.Color.green(middle) < 40)
            assertTrue("cropped to the sheet", android.graphics.Color.red(corner) > 150)

            // A two-minute outage makes page 2's send fail and offer a retry. Ending the outage
            // first lets the retry go through.
            outage(120)
            shootAndSend(2)
            waitFor("Отправить ещё раз", enabled = true)
            outage(0)
            tap("Отправить ещё раз")
            waitFor("Страница 2 (анализ) принята", substring = true)

            // Page 3 fails the same way but is erased instead of retried, so the server keeps two
            // files.
            outage(120)
            shootAndSend(3)
            waitFor("Отправить ещё раз", enabled = true)
            outage(0)
            tap("Стереть эту страницу")
            tap("Закрыть")
            waitFor("Неотправленная страница стёрта с телефона.")
            assertEquals(2, files(attach).size)

            tap("Завершить")
            // Closing is checked on the server, by polling until its files call reports the
            // attachment closed.
            until("the closed session") { admin("files?$attach").getBoolean("closed") }
            assertEquals(listOf("Анализ, стр. 1", "Анализ, стр. 2"), files("patient_id=$patientId").map { it.getString("name") })
        }
    }

    @Test
    fun pickedPdfAndPngAreReviewedAndSentToTheCard() {
        // A random suffix keeps the name unique, since openCardSession finds the card by name
        // among earlier runs' patients.
        val name = "Выборова Нина ${java.util.UUID.randomUUID().toString().take(6)}"
        val patientId = patient(name)
        launch().use { scenario ->
            signInAndPair()
            openCardSession(name)
            pick(scenario, "two-pages.pdf", twoPagePdf)
            waitFor("Страница 1 из 2")
            tap("→")
            waitFor("Страница 2 из 2")
            tap("Отправить в эту карточку")
            waitFor("Документ принят сервером. Копия на телефоне стёрта.")
            pick(scenario, "sheet.png", png())
            tap("Отправить в эту карточку")
            waitFor("Документ принят сервером. Копия на телефоне стёрта.")
        }
        val held = files("patient_id=$patientId")
        // Files come back in upload order, the PDF first and stored byte for byte.
        assertEquals(listOf("PDF", "PNG"), held.map { it.getString("kind") })
        assertTrue(twoPagePdf.contentEquals(Base64.getDecoder().decode(held[0].getString("bytes"))))
    }

    @Test
    fun documentDraftLeftByAHiddenAppIsResumedAnotherDiscarded() {
        val name = "Черновая Ольга ${java.util.UUID.randomUUID().toString().take(6)}"
        val patientId = patient(name)
        val bytes = png()
        launch().use { scenario ->
            signInAndPair()
            openCardSession(name)
            // Leaving the use block closes the activity with the picked file still unsent. The
            // next launch expects that file to come back as a draft.
            pick(scenario, "left.png", bytes)
        }
        launch().use {
            // No sign-in precedes this tap; waitAsUser gives the finger if the app asks for it.
            tap("Продолжить документ")
            tap("Отправить в эту карточку")
            waitFor("Документ принят сервером. Копия на телефоне стёрта.")
        }
        assertTrue(bytes.contentEquals(Base64.getDecoder().decode(files("patient_id=$patientId").single().getString("bytes"))))
        // Only the chief sign-in is repeated here, not pairing, so the earlier pairing must
        // survive the relaunch.
        launch().use { scenario ->
            tap("Вход по отпечатку пальца")
            openCardSession(name)
            pick(scenario, "dropped.png", png())
        }
        launch().use {
            tap("Удалить черновик документа")
            tap("Закрыть")
            until("the draft gone") { !shown("Продолжить документ") }
        }
        // Only the resumed document reached the server; the discarded draft sent nothing.
        assertEquals(1, files("patient_id=$patientId").size)
    }
}
