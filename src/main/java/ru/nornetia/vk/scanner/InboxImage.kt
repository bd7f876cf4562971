/*
 * One rendered bitmap page, with its page index and the total page count.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap

internal data class InboxImage(
    val bitmap: Bitmap,
    val index: Int,
    val pages: Int,
)
