/*
 * Rotates the shown page by 90 degrees on the Default dispatcher and remaps the redaction
 * rectangles so they stay aligned.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rotatePageBlock(pg: Bitmap, activity: MainActivity) {
    // The height is read before rotation because rotateCw maps each rectangle using the old
    // height.
    val oldHeight = pg.height
    val rotated = withContext(Dispatchers.Default) {
        PageImage.rotate(pg, 90, false)
    }
    // The rectangles are mapped into a new list before the list is cleared.
    val rotatedRects = activity.rects.map { Redaction.rotateCw(it, oldHeight) }
    activity.page.value = rotated
    activity.rects.clear()
    activity.rects.addAll(rotatedRects)
}
