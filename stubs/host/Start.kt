/*
 * The start: launches an activity under Robolectric from the manifest's launcher entry, as Android
 * does, prints the texts of its first screen (the Compose semantics tree) and writes a screenshot
 * PNG (Robolectric's native graphics). The activity is the system property start.activity
 * (default MainActivity); the PNG goes to target/start/<activity>.png.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val name = System.getProperty("start.activity", "MainActivity")
        val intent = Launcher.intent(ApplicationProvider.getApplicationContext(), name)
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("== $name: first screen")
            texts(root).forEach { println(it) }
            val png = File("target/start/$name.png").absoluteFile
            png.parentFile.mkdirs()
            scenario.onActivity { activity ->
                // The whole window as drawn, in Robolectric's native graphics.
                val view = activity.window.decorView
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(image))
                png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== screenshot: $png")
        }
    }

    companion object {
        /** The texts of a semantics tree in drawing order. */
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
                node.children.flatMap { texts(it) }
    }
}
