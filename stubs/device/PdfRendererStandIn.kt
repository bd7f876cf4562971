/*
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer and its Page, native
 * pdfium on a phone), which Robolectric lacks: Robolectric shadows that read the page count from the
 * file (its page dictionaries, /Type /Page, compressed object streams inflated) and each page's
 * size from its /MediaBox (or the first one in the file, as the page tree's; else US Letter, 612x792
 * points), and render plain white pages. The app's own PDF code runs unchanged.
 * Registered in src/test/resources/robolectric.properties, never by the app.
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
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import kotlin.math.abs
import kotlin.math.roundToInt

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    internal var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it. ISO-8859-1 keeps one char a byte.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        val raw = String(bytes, Charsets.ISO_8859_1)
        if (!raw.startsWith("%PDF-")) throw IOException("file not in PDF format")
        // Page objects may lie in compressed object streams (PDF 1.5 on): those are inflated and read too.
        val text = raw + Regex("""\bstream\r?\n""").findAll(raw)
            .filter { "/ObjStm" in raw.substring(maxOf(0, raw.lastIndexOf(" obj", it.range.first)), it.range.first) }
            .joinToString("") { inflate(bytes, it.range.last + 1) }
        val box = Regex("""/MediaBox\s*\[\s*(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s+(-?[\d.]+)\s*]""")
        val inherited = box.find(text)
        sizes = Regex("""/Type\s*/Page(?![A-Za-z])""").findAll(text)
            .map { page ->
                (box.find(dictionaryAround(text, page.range.first)) ?: inherited)?.groupValues?.drop(1)?.map { it.toFloat() }
                    ?.let { (x0, y0, x1, y1) -> abs(x1 - x0).roundToInt() to abs(y1 - y0).roundToInt() }
                    ?: (612 to 792)
            }.toList()
        if (sizes.isEmpty()) throw IOException("no pages")
    }

    // The << … >> dictionary that holds the given place, nested dictionaries included.
    private fun dictionaryAround(text: String, at: Int): String {
        var start = at
        var depth = 0
        while (start > 0 && depth >= 0) {
            start--
            if (text.startsWith(">>", start)) depth++ else if (text.startsWith("<<", start)) depth--
        }
        var end = at
        depth = 0
        while (end < text.length && depth >= 0) {
            if (text.startsWith("<<", end)) depth++ else if (text.startsWith(">>", end)) depth--
            end++
        }
        return text.substring(start, end)
    }

    private fun inflate(bytes: ByteArray, from: Int): String {
        val inflater = Inflater().apply { setInput(bytes, from, bytes.size - from) }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, n)
            }
        } catch (_: DataFormatException) {
        }
        return out.toString(Charsets.ISO_8859_1.name())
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
