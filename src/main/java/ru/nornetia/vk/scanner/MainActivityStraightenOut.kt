package ru.nornetia.vk.scanner

import android.graphics.Bitmap

/** Выпрямляет лист по четырём углам. */
private fun straightenOut(p: Bitmap, q: Quad): Bitmap = PageImage.straighten(p, q)
