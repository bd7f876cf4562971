/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer and its Page, native
 * pdfium on a phone), which Robolectric lacks: Robolectric shadows that read the page count from the
 * file (its page objects, /Type /Page) and each page's size from its /MediaBox (or the first one in
 * the file; else US Letter, 612x792 points), and render plain white pages. The app's own PDF code
 * runs unchanged. Registered in src/test/resources/robolectric.properties, never by the app.
 */
package stubs.device

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.roundToInt

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    internal var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format")
        val box = Regex("""/MediaBox\s*\[\s*(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s*]""")
        val fallback = box.find(text)
        sizes = Regex("""\d+\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL).findAll(text)
            .map { it.groupValues[1] }
            .filter { Regex("""/Type\s*/Page(?![A-Za-z])""").containsMatchIn(it) }
            .map { obj ->
                (box.find(obj) ?: fallback)?.groupValues?.drop(1)?.map { it.toFloat() }
                    ?.let { (x0, y0, x1, y1) -> abs(x1 - x0).roundToInt() to abs(y1 - y0).roundToInt() }
                    ?: (612 to 792)
            }.toList()
        if (sizes.isEmpty()) throw IOException("no pages")
    }

    @Implementation
    fun getPageCount() = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in sizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() {}

    @Implementation
    protected fun finalize() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0
    private var size = 0 to 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
    }

    @Implementation
    fun getIndex() = index

    @Implementation
    fun getWidth() = size.first

    @Implementation
    fun getHeight() = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    fun close() {}

    @Implementation
    protected fun finalize() {}
}
