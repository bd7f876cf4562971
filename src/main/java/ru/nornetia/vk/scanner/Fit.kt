/*
 * Scales an iw×ih image uniformly to fit inside vw×vh and centres it, and toImage inverts toView.
 * For example, 400×300 in 200×200 gives scale 0.5, dx 0 and dy 25.
 */
package ru.nornetia.vk.scanner

import kotlin.math.min

// Вписывание изображения в область вида с центровкой и перевод точек между ними.
class Fit(val iw: Int, val ih: Int, val vw: Float, val vh: Float) {
    val scale = min(vw / iw, vh / ih)
    val dx = (vw - iw * scale) / 2f
    val dy = (vh - ih * scale) / 2f
    fun toView(p: Pt) = Pt(dx + p.x * scale, dy + p.y * scale)
    fun toImage(p: Pt) = Pt((p.x - dx) / scale, (p.y - dy) / scale)
}
