package ru.nornetia.vk.scanner

import android.graphics.Bitmap

/** Detect the printed sheet in an image. Null = no sheet found; a failed
 *  detection is not treated as an error. */
internal suspend fun findPhotoSheet(bitmap: Bitmap): Quad? =
    runCatching { PageImage.findSheet(bitmap) }.getOrNull()
