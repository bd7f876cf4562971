/*
 * Renders one page of an in-memory JPEG, PNG or PDF into a Bitmap and returns it with the page
 * count. An image is a single page, decoded with power-of-two downsampling. A PDF is written to a
 * temporary file in cacheDir, opened with PdfRenderer and rendered at up to 1.5x, capped so the
 * longer side is about 2048 px. Because page and wipe are synchronized on the instance, wipe
 * cannot zero the shared bytes while a render is running.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileOutputStream

class WorkspaceDocument internal constructor(
    private val bytes: ByteArray,
    private val kind: String,
    private val cacheDir: File,
) {
    @Synchronized
    fun page(index: Int): Pair<Bitmap, Int> {
        if (kind == "JPEG" || kind == "PNG") {
            // An image has only page 0; any other index throws IllegalArgumentException.
            require(index == 0) { "page" }
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "image" }
            // Smallest power-of-two downsampling that fits both sides within 2048 px.
            val sample =
                generateSequence(1) { it * 2 }.first {
                    // Uses integer division; for example, 5000x3000 fails at 1 and at 2 (2500) and
                    // passes at 4 (1250x750).
                    bounds.outWidth / it <= 2_048 && bounds.outHeight / it <= 2_048
                }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            // A null decode result becomes IllegalArgumentException("image").
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?.let { it to 1 } ?: throw IllegalArgumentException("image")
        }
        require(kind == "PDF") { "type" }
        // PdfRenderer needs a seekable descriptor, so the PDF goes through a temporary file.
        val temp = File.createTempFile("doctor-view-", ".pdf", cacheDir)
        return try {
            FileOutputStream(temp).use { it.write(bytes) }
            ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    require(index in 0 until renderer.pageCount) { "page" }
                    renderer.openPage(index).use { pdfPage ->
                        val scale = minOf(1.5f, 2_048f / maxOf(pdfPage.width, pdfPage.height))
                        val bitmap =
                            Bitmap.createBitmap(
                                (pdfPage.width * scale).toInt().coerceAtLeast(1),
                                (pdfPage.height * scale).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888,
                            )
                        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // Returning from inside the use blocks closes the page, renderer and
                        // descriptor, and then the finally block deletes the file.
                        return bitmap to renderer.pageCount
                    }
                }
            }
        } finally {
            // Runs even when writing, opening or rendering throws.
            temp.delete()
        }
    }

    @Synchronized
    fun wipe() {
        // Once the bytes are zeroed, a later image render fails the bounds check.
        bytes.fill(0)
    }
}
