/*
 * The geometry of a photographed sheet: whether four corners make a convex outline, the size of
 * the straightened page, the perspective matrix that maps the photo's outline onto that page, and
 * clamping a point into the photo.
 */
package ru.nornetia.vk.scanner

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

object PageGeometry {
    /** Smallest side, in pixels, of a straightened page. */
    private const val MIN_SIDE = 32

    /** True when tl, tr, br, bl turn the same way at every corner and enclose an area. */
    fun isConvex(q: Quad): Boolean {
        val c = q.corners
        val turns = c.indices.map { i ->
            val a = c[i]; val b = c[(i + 1) % 4]; val d = c[(i + 2) % 4]
            (b.x - a.x) * (d.y - b.y) - (b.y - a.y) * (d.x - b.x)
        }
        return turns.all { it > 0f } || turns.all { it < 0f }
    }

    /** The page's width and height: the longer of each pair of opposite sides; null for a bad outline. */
    fun outputSize(q: Quad): Pair<Int, Int>? {
        if (!isConvex(q)) return null
        fun d(a: Pt, b: Pt) = hypot(a.x - b.x, a.y - b.y)
        val w = max(d(q.tl, q.tr), d(q.bl, q.br)).roundToInt()
        val h = max(d(q.tl, q.bl), d(q.tr, q.br)).roundToInt()
        return if (w < MIN_SIDE || h < MIN_SIDE) null else w to h
    }

    /**
     * The 3×3 perspective matrix (row-major, as android.graphics.Matrix.setValues takes it) that
     * sends tl, tr, br, bl of the photo to the corners of a w×h page.
     */
    fun homography(q: Quad, w: Int, h: Int): FloatArray {
        val src = q.corners
        val dst = listOf(Pt(0f, 0f), Pt(w.toFloat(), 0f), Pt(w.toFloat(), h.toFloat()), Pt(0f, h.toFloat()))
        // Eight equations in the eight unknowns a..h of x' = (ax+by+c)/(gx+hy+1), y' = (dx+ey+f)/(gx+hy+1).
        val m = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val x = src[i].x.toDouble(); val y = src[i].y.toDouble()
            val u = dst[i].x.toDouble(); val v = dst[i].y.toDouble()
            m[2 * i] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
            m[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
        }
        for (col in 0 until 8) {
            val pivot = (col until 8).maxBy { abs(m[it][col]) }
            val t = m[col]; m[col] = m[pivot]; m[pivot] = t
            require(abs(m[col][col]) > 1e-12) { "degenerate outline" }
            for (r in 0 until 8) if (r != col) {
                val f = m[r][col] / m[col][col]
                for (k in col until 9) m[r][k] -= f * m[col][k]
            }
        }
        val s = DoubleArray(8) { m[it][8] / m[it][it] }
        return floatArrayOf(
            s[0].toFloat(), s[1].toFloat(), s[2].toFloat(),
            s[3].toFloat(), s[4].toFloat(), s[5].toFloat(),
            s[6].toFloat(), s[7].toFloat(), 1f,
        )
    }

    /** The point moved inside a w×h photo. */
    fun clamp(p: Pt, w: Int, h: Int): Pt = Pt(p.x.coerceIn(0f, w.toFloat()), p.y.coerceIn(0f, h.toFloat()))
}
