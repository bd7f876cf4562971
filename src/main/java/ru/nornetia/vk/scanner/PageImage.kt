/*
 * Turns a camera JPEG into an upright bitmap, finds the sheet on a downscaled copy and warps it
 * onto a white page. It then redacts the given rectangles and encodes a metadata-free JPEG. The
 * expected call order is decodeCamera, rotate, findSheet, straighten, toJpeg, and each step throws
 * ApiException with its own code. Input bytes and intermediate pixel buffers are zero-filled once
 * used.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Превращает сырое фото с камеры в готовую страницу: декод с поворотом,
 * поиск листа, выпрямление, закраска полей
 * и JPEG с уходом вниз по качеству до ≤ 8 МБ. Все буферы
 * зануляются. Каждая ступень даёт только свой внятный сбой.
 */
object PageImage {
    // Предел большей стороны при декодировании.
    private const val MAX_DECODE_SIDE = 4096
    /**
     * Tried from highest to lowest quality; the first encoding that fits the size limit is
     * returned.
     */
    private val QUALITY_STEPS = intArrayOf(85, 75, 65, 55)

    /** JPEG с камеры → bitmap в ориентации «как в жизни». Сырые байты затираются. */
    fun decodeCamera(jpeg: ByteArray, rotationDegrees: Int): Bitmap = try {
        // The bounds-only pass reads the dimensions without allocating pixel memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ApiException("photo_failed")
        var sample = 1
        // Doubles the sample until the larger side fits, using integer division: 9000 px gives
        // 4500 at sample 2, still above 4096, so sample becomes 4 and 2250 px are decoded.
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
            ?: throw ApiException("photo_failed")
        rotate(raw, rotationDegrees)
    } finally {
        // Runs on success and failure alike, so the caller's array is always destroyed.
        jpeg.fill(0)
    }

    fun rotate(src: Bitmap, degrees: Int, recycleSource: Boolean = true): Bitmap {
        // Any multiple of 360, including 0 and -360, returns the same bitmap, which is not
        // recycled.
        if (degrees % 360 == 0) return src
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        // createBitmap may hand back src itself, so recycling only a distinct source keeps the
        // result valid.
        if (recycleSource && out !== src) src.recycle()
        return out
    }

    /**
     * Ищет лист бумаги на фото. Координаты углов — уже в системе исходного
     * bitmap (поиск идёт на даунскейле, потом масштабируется обратно).
     */
    fun findSheet(photo: Bitmap): Quad? {
        val (w, h) = SheetFinder.workSize(photo.width, photo.height)
        val small = Bitmap.createScaledBitmap(photo, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can return photo when sizes already match, so the guard keeps the
        // caller's bitmap alive.
        if (small !== photo) small.recycle()
        val gray = IntArray(pixels.size) { SheetFinder.whiteness(pixels[it]) }
        pixels.fill(0)
        // The quad is found in work-size coordinates; null means no sheet was detected.
        val q = SheetFinder.find(gray, w, h) ?: return null
        return SheetFinder.scaleUp(q, w, h, photo.width, photo.height)
    }

    /** Выпрямленный лист на белом фоне. */
    fun straighten(photo: Bitmap, q: Quad): Bitmap {
        // A null size from the corners becomes page_bad_corners.
        val out = PageGeometry.outputSize(q) ?: throw ApiException("page_bad_corners")
        val page = Bitmap.createBitmap(out.first, out.second, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(page)
        // The white fill shows wherever the warped photo does not cover the page.
        canvas.drawColor(Color.WHITE)
        // Паспорт позиции: src = входной пиксель, dst = выходной.
        val matrix = Matrix().apply {
            setValues(PageGeometry.homography(q, out.first, out.second))
        }
        canvas.drawBitmap(photo, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return page
    }

    /** Страница в чистый, сжатый и проверенный JPEG под лимитом 8 МБ. */
    fun toJpeg(page: Bitmap, rects: List<PixRect>): ByteArray {
        val w = page.width
        val h = page.height
        val pixels = IntArray(w * h)
        page.getPixels(pixels, 0, w, 0, 0, w, h)
        // Redaction edits the raw pixel array before any bitmap of it exists.
        Redaction.apply(pixels, w, h, rects)
        val clean = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        pixels.fill(0)
        try {
            for (quality in QUALITY_STEPS) {
                val out = ByteArrayOutputStream()
                if (!clean.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    throw ApiException("photo_failed")
                }
                val jpeg = out.toByteArray()
                val stripped = try {
                    try {
                        JpegClean.strip(jpeg)
                    } catch (e: JpegClean.BrokenJpeg) {
                        throw ApiException("jpeg_broken")
                    }
                } finally {
                    // The unstripped bytes are zeroed whether strip succeeds or throws.
                    jpeg.fill(0)
                }
                // Страховка собственным разбором: метаданных быть не может.
                if (JpegClean.metadataMarkers(stripped).isNotEmpty()) {
                    throw ApiException("jpeg_metadata")
                }
                // 8 МБ
                if (stripped.size <= Limits.MAX_FILE_BYTES) return stripped
                // An oversized result is wiped before trying the next lower quality.
                stripped.fill(0)
            }
            // Reached only when all four qualities exceed 8 MB.
            throw ApiException("file_too_big")
        } finally {
            // Only the redacted copy is recycled; the page passed in stays with the caller.
            clean.recycle()
        }
    }
}
