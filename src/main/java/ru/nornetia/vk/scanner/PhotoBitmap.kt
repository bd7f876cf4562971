package ru.nornetia.vk.scanner

import android.graphics.Bitmap

/** Decode a camera photo, applying its rotation. */
internal suspend fun decodePhotoBitmap(bytes: ByteArray, chainRotation: Int): Bitmap =
    PageImage.decodeCamera(bytes, chainRotation)
