/*
 * Builds black redaction rectangles from two drag points in image pixels, burns them into a
 * row-major ARGB array, and remaps them after a clockwise rotation. rect produces the PixRect
 * values that apply paints and rotateCw moves.
 */
package ru.nornetia.vk.scanner

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Redaction: opaque ink rectangles in the scanned photo's pixel space.
 * Pure and Android-free.
 */
object Redaction {

    /** Opaque black ARGB. */
    const val INK: Int = -0x1000000

    /** Minimum side of a rect, px. */
    const val MIN_SIDE = 6

    /**
     * Drag corners → a clamped rect in image pixels; null when either side
     * lands under [MIN_SIDE]. Direction is irrelevant (drags may go
     * right-to-left).
     */
    fun rect(a: Pt, b: Pt, w: Int, h: Int): PixRect? {
        // Left and top are truncated while right and bottom are rounded up, so the rect covers
        // every pixel the drag touches. For a=(10.7,5) and b=(3.2,20) on a 100×100 image, the
        // result is left 3, right 11, top 5, bottom 20. A drag entirely outside one edge clamps to
        // zero width and returns null.
        val left = min(a.x, b.x).coerceIn(0f, w.toFloat()).toInt()
        val right = ceil(max(a.x, b.x).coerceIn(0f, w.toFloat())).toInt()
        val top = min(a.y, b.y).coerceIn(0f, h.toFloat()).toInt()
        val bottom = ceil(max(a.y, b.y).coerceIn(0f, h.toFloat())).toInt()
        if (right - left < MIN_SIDE || bottom - top < MIN_SIDE) return null
        return PixRect(left, top, right, bottom)
    }

    /** Paint every rect into [pixels] (row-major, w×h), in place. */
    fun apply(pixels: IntArray, w: Int, h: Int, rects: List<PixRect>) {
        require(pixels.size == w * h) { "размер не совпадает" }
        for (r in rects) {
            // Clamping again keeps rects made for other dimensions inside the array. Right and
            // bottom are exclusive, and an empty or inverted rect paints nothing.
            val left = r.left.coerceIn(0, w)
            val right = r.right.coerceIn(0, w)
            val top = r.top.coerceIn(0, h)
            val bottom = r.bottom.coerceIn(0, h)
            var y = top
            while (y < bottom) {
                val row = y * w
                var x = left
                while (x < right) {
                    pixels[row + x] = INK
                    x++
                }
                y++
            }
        }
    }

    /** [r] mapped into the pixel space after a 90° clockwise rotation.
     *  [h] is the pre-rotation height. */
    fun rotateCw(r: PixRect, h: Int): PixRect =
        PixRect(h - r.bottom, r.left, h - r.top, r.right)
}
