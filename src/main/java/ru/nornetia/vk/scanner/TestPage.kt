/*
 * Draws a sample form page with a heading, the page number and 14 ruled rows on a white bitmap,
 * returning it as JPEG bytes.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

object TestPage {
    /** Пробная страница бланка в JPEG. */
    fun jpeg(pageNumber: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 64f }
        canvas.drawText("ВЫДУМАННЫЙ БЛАНК", 120f, 200f, paint)
        paint.textSize = 44f
        canvas.drawText("Страница $pageNumber · пробная отправка", 120f, 290f, paint)
        paint.strokeWidth = 3f
        // Rows start at y 420 and are 90 px apart, so the last line is at 420 + 13·90 = 1590,
        // inside the 1754 px height.
        repeat(14) { row ->
            val y = 420f + row * 90f
            canvas.drawLine(120f, y, 1120f, y, paint)
            canvas.drawText("Показатель ${row + 1}", 140f, y - 14f, paint)
        }
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
        // Recycled only after compress has written into output.
        bitmap.recycle()
        return output.toByteArray()
    }
}
