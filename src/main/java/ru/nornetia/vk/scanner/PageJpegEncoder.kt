/*
 * Encodes a page bitmap to JPEG bytes, using a list copy of the activity's rects.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap

class PageJpegEncoder(private val pg: Bitmap, private val activity: MainActivity) {
  suspend operator fun invoke(): ByteArray = PageImage.toJpeg(pg, activity.rects.toList())
}
