/*
 * Runs the QR and document camera composables inside a Robolectric activity with StubCamera behind
 * them. It checks what reaches the callers: the decoded QR text, and the photo bytes with their
 * rotation through a DocShutter. `picture` writes the JPEG the camera will return. `idleUntil`
 * pumps the main looper until a condition holds, because camera results arrive through posted
 * work.
 */
package ru.nornetia.vk.scanner

import android.graphics.BitmapFactory
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.device.StubCamera
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

// The camera's picture comes from the image file that the setting stub.camera.image names.
@RunWith(AndroidJUnit4::class)
class CameraTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * TemporaryFolder gives each test a fresh folder, so the fixed file name never clashes.
     * `close` clears the property afterwards.
     */
    private fun picture(image: BufferedImage): File =
        folder.newFile("picture.jpg").also {
            ImageIO.write(image, "jpg", it)
            System.setProperty("stub.camera.image", it.path)
        }

    /**
     * Advances the looper in 50 ms steps and sleeps 20 ms so work on other threads can post back.
     * It gives up after 20 seconds without throwing, leaving the caller's assertion to fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Finishing the activity and draining the looper runs its teardown inside this test. Clearing
     * the property keeps one test's picture from reaching the next.
     */
    @After
    fun close() {
        activity.finish()
        shadowOf(Looper.getMainLooper()).idle()
        System.clearProperty("stub.camera.image")
    }

    @Test
    fun qrViewHandsOnTheDecodedText() {
        val code = "VK1|PAIR|clinic.scanner.example|K7Q2-93XD"
        StubCamera.showQr(code)
        val seen = mutableListOf<String>()
        activity.setContent { QrCameraView(activity, { seen += it }) }
        idleUntil { seen.isNotEmpty() }
        assertEquals(listOf(code), seen)
    }

    @Test
    fun shutterDeliversThePhotoBytes() {
        val file = picture(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB))
        val shutter = DocShutter()
        activity.setContent { DocCameraView(activity, shutter) }
        // `take` is only called once the view has handed the shutter a capture; until then
        // `capture` is null.
        idleUntil { shutter.capture != null }
        var photo: Pair<ByteArray, Int>? = null
        shutter.take({ bytes, rotation -> photo = bytes to rotation }, {})
        idleUntil { photo != null }
        // The photo is the file's bytes unchanged, with rotation 0. Decoding bounds only, without
        // pixels, confirms the 64 by 48 size.
        assertArrayEquals(file.readBytes(), photo!!.first)
        assertEquals(0, photo!!.second)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(photo!!.first, 0, photo!!.first.size, size)
        assertEquals(64 to 48, size.outWidth to size.outHeight)

        // A view that leaves before the camera is ready binds nothing and gives the shutter no capture.
        val late = DocShutter()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        content.removeAllViews()
        activity.setContent { DocCameraView(activity, late) }
        // The views are removed again before the looper runs, so nothing posted during composition
        // gets to run first.
        content.removeAllViews()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, late.capture)
    }
}
