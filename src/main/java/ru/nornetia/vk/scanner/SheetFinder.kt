/*
 * Finds a sheet of paper in a grayscale brightness buffer and returns its four corners. best cuts
 * the frame at several brightness thresholds from thresholds and otsu, then smooths each mask with
 * close and splits it into connected blobs. judge then checks each blob: it takes the convex hull,
 * finds the largest inscribed quadrilateral with maxAreaQuad, tests fill and solidity, puts the
 * corners in order with order and measures edge contrast. The highest score across all thresholds
 * wins. workSize, whiteness and scaleUp bridge between a full frame and the reduced working image;
 * the object holds only constants, so calls share no state.
 */
package ru.nornetia.vk.scanner

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Находит лист бумаги на кадре камеры и возвращает его четыре угла.
 *
 * Лист ищется как светлое пятно на более тёмном фоне, по нескольким порогам
 * яркости; из найденных пятен выбирается одно с лучшей оценкой.
 */
object SheetFinder {

    /** Наибольшая сторона рабочей картинки, в пикселях. На ней и идёт анализ. */
    const val WORK_SIDE = 400

    /** Наименьший средний контраст яркости поперёк каждой стороны листа. */
    const val MIN_EDGE_CONTRAST = 15

    /**
     * Насколько пятно должно заполнять свою выпуклую оболочку
     * (число пикселей пятна к площади оболочки).
     */
    const val MIN_SOLIDITY = 0.65

    /** Наибольшее отношение площади оболочки к площади четырёхугольника
     *  наибольшей площади, вписанного в неё. */
    const val MAX_HULL_OVER_QUAD = 1.19

    /** Наименьшая доля площади кадра, которую должен занимать лист. */
    const val MIN_AREA_SHARE = 0.04

    /**
     * Найти лист и вернуть его четыре угла в разрешении переданной картинки.
     *
     * Возвращает null, когда на кадре нет уверенного листа.
     */
    fun find(luma: IntArray, w: Int, h: Int): Quad? = best(luma, w, h)?.quad

    /**
     * Лучший кандидат: четырёхугольник, его оценка и порог яркости, при котором
     * он нашёлся.
     */
    fun best(luma: IntArray, w: Int, h: Int): Candidate? {
        // Throws IllegalArgumentException when the buffer does not match the stated size.
        require(luma.size == w * h)
        if (w < 16 || h < 16) return null
        // For a 400×300 work image this gives 400·0.04·300 = 4800 pixels; smaller blobs are
        // dropped in blobs before judge ever sees them.
        val needCount = (w * MIN_AREA_SHARE * h).toInt()

        var winner: Candidate? = null
        // Thresholds arrive ascending, and the strict comparison below keeps the earlier one on a
        // tie, so the lower threshold wins equal scores.
        for (t in thresholds(luma)) {
            // Pixels strictly brighter than t count as sheet, so bin t itself is excluded.
            val mask = BooleanArray(w * h) { luma[it] > t }
            val closed = close(mask, w, h, CLOSE_RADIUS)
            for (blob in blobs(closed, w, h, needCount)) {
                val candidate = judge(blob, w, h, t, luma) ?: continue
                if (winner == null || candidate.score > winner.score) winner = candidate
            }
        }
        return winner
    }

    /**
     * Доли самых светлых пикселей, по которым [thresholds] выбирает пороги
     * яркости в дополнение к порогу Оцу. Какой из порогов дал лист, решает
     * оценка [judge].
     */
    private val TOP_SHARES = doubleArrayOf(0.50, 0.40, 0.30, 0.22, 0.15, 0.10, 0.07, 0.05)

    /**
     * Starts from the Otsu threshold, then adds one threshold per share in TOP_SHARES; the sorted
     * set drops duplicates and orders them ascending.
     */
    fun thresholds(luma: IntArray): List<Int> {
        val hist = IntArray(256)
        // Clamping keeps every histogram index inside 0..255 even for out-of-range input.
        luma.forEach { hist[it.coerceIn(0, 255)]++ }
        val out = sortedSetOf<Int>()
        otsu(luma)?.let { out.add(it) }
        for (share in TOP_SHARES) {
            val want = (luma.size * share)
            var acc = 0
            var t = 255
            // Walks down from 255 while the next bin still fits under the wanted count. Example:
            // 1000 pixels, share 0.10, want 100; if bins 255..200 hold 90 and bin 199 holds 20,
            // the loop stops at 199 and the threshold becomes 198, so the mask keeps 110 pixels.
            while (t > 0 && acc + hist[t] < want) { acc += hist[t]; t-- }
            out.add((t - 1).coerceAtLeast(0))
        }
        return out.toList()
    }

    /**
     * Проверить одно светлое пятно и, если оно сходит за лист, оценить.
     *
     * Оценка — насколько уверенно это лист, больше значит лучше. По ней
     * [best] отдаёт одно лучшее пятно на кадр.
     */
    internal fun judge(blob: Blob, w: Int, h: Int, t: Int, luma: IntArray? = null): Candidate? {
        // Пятно, упёршееся в край кадра, листом не считаем.
        if (blob.edgesTouched >= 1) return null

        // The edge points are pixel-cell corners, so a solid rectangle of pixels has a hull area
        // equal to its pixel count.
        val hull = convexHull(blob.edgePoints)
        // Fewer than four hull vertices cannot form a quadrilateral.
        if (hull.size < 4) return null
        val quadPts = maxAreaQuad(hull) ?: return null
        val quadArea = area(quadPts)
        val hullArea = area(hull)

        // Слишком мало — не страница. Оболочка намного больше вписанного
        // четырёхугольника — не четырёхугольник.
        if (quadArea < MIN_AREA_SHARE * w * h) return null
        // Example: a hull of 1190 over a quad of 1000 gives exactly 1.19 and passes; any rounder
        // or more ragged outline fails.
        if (hullArea / quadArea > MAX_HULL_OVER_QUAD) return null

        // Solidity is 1.0 for a solid rectangle and falls as holes or concave bites grow.
        val solidity = blob.count / hullArea
        if (solidity < MIN_SOLIDITY) return null

        // Четырёхугольник, а не клякса.
        val q = order(quadPts)
        // The ordered corners are rejected when PageGeometry.isConvex reports false.
        if (!PageGeometry.isConvex(q)) return null

        // Рёбра должны быть действительно контрастными.
        if (luma != null && !edgesAreReal(luma, w, h, q)) return null

        // fill lies in (0, 1] because the quad sits inside the hull.
        val fill = quadArea / hullArea
        val frac = quadArea / (w.toDouble() * h)
        // Example: fill 0.95, solidity 0.9, frac 0.25 gives 0.9025·0.949·0.707 ≈ 0.61. The quarter
        // power rewards larger sheets only mildly.
        val score = fill * fill * sqrt(min(1.0, solidity)) * frac.pow(0.25)
        return Candidate(q, score, t)
    }

    /**
     * Настоящие рёбра листа контрастны, а между двумя светлыми элементами
     * чёткого перехода нет. Средний перепад яркости поперёк четырёх сторон
     * это отличает.
     */
    fun edgesAreReal(luma: IntArray, w: Int, h: Int, q: Quad): Boolean {
        val means = edgeContrasts(luma, w, h, q)
        // Every side must pass. A side whose samples all fall outside the frame scores 0 and
        // fails.
        return means.all { it >= MIN_EDGE_CONTRAST }
    }

    /** Средний перепад яркости поперёк каждой стороны четырёхугольника:
     *  изнутри минус снаружи. */
    fun edgeContrasts(luma: IntArray, w: Int, h: Int, q: Quad): DoubleArray {
        val c = q.corners
        return DoubleArray(4) { i ->
            val a = c[i]
            // The sides run from c[i] to c[i+1], with the last side wrapping back to c[0].
            val b = c[(i + 1) % 4]
            val ex = b.x - a.x
            val ey = b.y - a.y
            val len = hypot(ex, ey)
            // A degenerate side yields 0, which then fails the threshold in edgesAreReal.
            if (len < 1f) return@DoubleArray 0.0
            // This is the left-hand normal of a→b. For corners from order in image coordinates,
            // the top side tl→tr gets the normal (0, 1), which points down into the sheet, so a
            // brighter interior gives a positive contrast.
            val nx = -ey / len
            val ny = ex / len
            var sum = 0.0
            var n = 0
            // Вдоль ~70 % стороны, мимо углов, и поперёк — полосой 3..6 пикселей
            // в обе стороны от края.
            for (k in 0 until 24) {
                // u runs from 0.15 to 0.85 in 24 steps, keeping samples away from corners where
                // two edges mix.
                val u = 0.15f + 0.7f * k / 23f
                val cx = a.x + ex * u
                val cy = a.y + ey * u
                // Each side contributes up to 24·4 = 96 inside/outside pairs; pairs with either
                // point off the frame are skipped.
                for (d in 3..6) {
                    val inside = sampleAt(w, h, luma, cx + nx * d, cy + ny * d)
                    val outside = sampleAt(w, h, luma, cx - nx * d, cy - ny * d)
                    if (inside != null && outside != null) {
                        sum += inside - outside
                        n++
                    }
                }
            }
            if (n == 0) 0.0 else sum / n
        }
    }

    private fun sampleAt(w: Int, h: Int, luma: IntArray, x: Float, y: Float): Int? {
        val ix = x.toInt()
        val iy = y.toInt()
        // toInt truncates toward zero, so coordinates between -1 and 0 read row or column 0.
        if (ix < 0 || iy < 0 || ix >= w || iy >= h) return null
        return luma[iy * w + ix]
    }

    /** Порог Оцу: уровень, разделяющий «лист» и «стол» так, чтобы внутри каждой
     *  кучи значения были максимально собраны. */
    fun otsu(luma: IntArray): Int? {
        val hist = IntArray(256)
        luma.forEach { hist[it.coerceIn(0, 255)]++ }
        val total = luma.size.toDouble()
        var sum = 0.0
        // This is the total intensity; the background and foreground means below are derived from
        // it and from the running sumB.
        for (i in 0..255) sum += i.toDouble() * hist[i]

        var sumB = 0.0
        var wB = 0.0
        var best = -1.0
        var threshold = -1
        // Stops at 254 so that at least the top bin can remain in the foreground.
        for (t in 0..254) {
            wB += hist[t]
            if (wB == 0.0) continue
            val wF = total - wB
            // Once the foreground is empty, no later threshold can split the pixels any further.
            if (wF == 0.0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            // This is the between-class variance without the 1/total² factor, which does not
            // change which threshold is largest.
            val between = wB * wF * (mB - mF) * (mB - mF)
            // Strict comparison keeps the lowest threshold among equal maxima.
            if (between > best) {
                best = between
                threshold = t
            }
        }
        // The result is null when every pixel shares one value or the buffer is empty, since no
        // split is ever evaluated.
        return if (threshold < 0) null else threshold
    }

    /** Радиус морфологического закрытия маски, в пикселях. */
    const val CLOSE_RADIUS = 2

    /** Морфологическое закрытие: расширение по горизонтали и вертикали,
     *  затем сужение так же. Склеивает пятно, раздробленное просветами. */
    fun close(mask: BooleanArray, w: Int, h: Int, r: Int): BooleanArray {
        // A non-positive radius returns the same array, not a copy.
        if (r <= 0) return mask
        var out = mask
        // A horizontal pass followed by a vertical pass makes a (2r+1)-square structuring element.
        // With r = 2, gaps up to 4 pixels wide are bridged, and the two erosion passes then
        // restore the outer outline.
        out = pass(out, w, h, r, dilate = true, horizontal = true)
        out = pass(out, w, h, r, dilate = true, horizontal = false)
        out = pass(out, w, h, r, dilate = false, horizontal = true)
        out = pass(out, w, h, r, dilate = false, horizontal = false)
        return out
    }

    private fun pass(mask: BooleanArray, w: Int, h: Int, r: Int, dilate: Boolean, horizontal: Boolean): BooleanArray {
        val out = BooleanArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Dilation starts false and becomes true on any set neighbour; erosion starts true and
            // becomes false on any empty one.
            var value = !dilate
            var d = -r
            while (d <= r) {
                val nx = if (horizontal) x + d else x
                val ny = if (horizontal) y else y + d
                // За краем кадра: для расширения — пусто, для сужения — заполнено.
                val s = if (nx in 0 until w && ny in 0 until h) mask[ny * w + nx] else !dilate
                if (dilate && s) { value = true; break }
                if (!dilate && !s) { value = false; break }
                d++
            }
            out[y * w + x] = value
        }
        return out
    }

    /** Связные светлые пятна. Для каждого — число пикселей, вершины по краям
     *  его строк (кандидаты в углы) и сколько краёв кадра пятно коснулось. */
    class Blob(val count: Int, val edgePoints: List<Pt>, val edgesTouched: Int)

    fun blobs(mask: BooleanArray, w: Int, h: Int, minCount: Int): List<Blob> {
        /**
         * Label 0 means unvisited or background; real labels start at 1.
         */
        val label = IntArray(w * h)
        // Пятна меньше minCount пикселей дальше не рассматриваются.
        val minPixels = maxOf(1, minCount)
        /**
         * Each pixel is labelled when it is enqueued, so it enters the queue at most once and w·h
         * slots always suffice.
         */
        val queue = IntArray(w * h)
        var current = 0
        val counts = mutableListOf(0) // индекс 0 — фон, не используется
        for (i in mask.indices) {
            if (!mask[i] || label[i] != 0) continue
            current += 1
            var head = 0
            var tail = 0
            queue[tail++] = i
            label[i] = current
            var n = 0
            while (head < tail) {
                val p = queue[head++]
                n++
                val x = p % w
                val y = p / w
                // The fill uses 4-connectivity, so pixels that touch only diagonally become
                // separate blobs.
                if (x > 0 && mask[p - 1] && label[p - 1] == 0) { label[p - 1] = current; queue[tail++] = p - 1 }
                if (x < w - 1 && mask[p + 1] && label[p + 1] == 0) { label[p + 1] = current; queue[tail++] = p + 1 }
                if (y > 0 && mask[p - w] && label[p - w] == 0) { label[p - w] = current; queue[tail++] = p - w }
                if (y < h - 1 && mask[p + w] && label[p + w] == 0) { label[p + w] = current; queue[tail++] = p + w }
            }
            counts.add(n)
        }

        // Оставляем только крупные пятна; keep переводит метку в индекс среди них.
        val kept = ArrayList<Int>()
        for (c in 1 until counts.size) if (counts[c] >= minPixels) kept.add(c)
        if (kept.isEmpty()) return emptyList()
        /**
         * keep maps a label to its index among the kept blobs, or to -1 for a dropped blob.
         */
        val keep = IntArray(counts.size) { -1 }
        for ((k, c) in kept.withIndex()) keep[c] = k

        // Крайние левая и правая колонки каждого пятна в каждой строке — за один проход.
        val firstX = Array(kept.size) { IntArray(h) { -1 } }
        val lastX = Array(kept.size) { IntArray(h) { -1 } }
        /**
         * A single raster scan fills the first and last column of every kept blob in every row.
         */
        for (y in 0 until h) for (x in 0 until w) {
            val l = label[y * w + x]
            if (l == 0) continue
            val k = keep[l]
            if (k < 0) continue
            if (firstX[k][y] < 0) firstX[k][y] = x
            lastX[k][y] = x
        }

        return kept.indices.map { k ->
            val pts = ArrayList<Pt>(h * 4)
            // Какие края кадра пятно коснулось: верх/низ считаем по строкам,
            // левый/правый — по самым крайним колонкам пятна.
            var top = false; var bot = false; var left = false; var right = false
            for (y in 0 until h) {
                val fx = firstX[k][y]
                if (fx < 0) continue
                val lx = lastX[k][y]
                // Emitting all four corners of the row's run makes the hull enclose whole pixels,
                // not pixel centres.
                pts.add(Pt(fx.toFloat(), y.toFloat()))
                pts.add(Pt((lx + 1).toFloat(), y.toFloat()))
                pts.add(Pt(fx.toFloat(), (y + 1).toFloat()))
                pts.add(Pt((lx + 1).toFloat(), (y + 1).toFloat()))
                if (y == 0) top = true
                if (y == h - 1) bot = true
                if (fx == 0) left = true
                if (lx == w - 1) right = true
            }
            // Counts distinct frame edges (0 to 4); judge rejects any blob with a count above
            // zero.
            val touched = listOf(top, bot, left, right).count { it }
            Blob(counts[kept[k]], pts, touched)
        }
    }

    // ---- чистая геометрия -------------------------------------------------

    fun convexHull(points: List<Pt>): List<Pt> {
        // Sorting by x then y is what the monotone-chain construction below needs; distinct
        // removes repeated corners shared by adjacent rows.
        val pts = points.distinct().sortedWith(compareBy({ it.x }, { it.y }))
        if (pts.size < 3) return pts
        val lower = ArrayList<Pt>()
        for (p in pts) {
            // Using <= 0 also drops collinear points, so the hull keeps only strict turns.
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0) lower.removeAt(lower.size - 1)
            lower.add(p)
        }
        val upper = ArrayList<Pt>()
        for (p in pts.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0) upper.removeAt(upper.size - 1)
            upper.add(p)
        }
        // The last point of each chain is the first point of the other, so one copy is removed
        // from each before joining.
        lower.removeAt(lower.size - 1)
        upper.removeAt(upper.size - 1)
        return lower + upper
    }

    fun area(poly: List<Pt>): Double {
        var sum = 0.0
        for (i in poly.indices) {
            val a = poly[i]
            val b = poly[(i + 1) % poly.size]
            // This is the shoelace formula; abs makes the result independent of winding. A unit
            // square gives 1.0.
            sum += a.x.toDouble() * b.y - b.x.toDouble() * a.y
        }
        return abs(sum) / 2.0
    }

    /**
     * Четырёхугольник наибольшей площади с вершинами в вершинах выпуклой
     * оболочки: для каждой диагонали берутся самые удалённые от неё вершины
     * по обе стороны.
     */
    fun maxAreaQuad(hull: List<Pt>): List<Pt>? {
        val n = hull.size
        if (n < 4) return null
        var bestArea = 0.0
        var bi = 0; var bj = 0; var bk = 0; var bl = 0
        // i and k form a diagonal at least two apart; j is searched on the arc between them and l
        // on the arc that wraps past the end.
        for (i in 0 until n) for (k in i + 2 until n) {
            var j = -1; var dJ = 0.0
            for (x in i + 1 until k) {
                // The cross product is twice the triangle area, so dJ + dL is twice the quad area;
                // only comparisons use it.
                val d = abs(cross(hull[i], hull[k], hull[x]))
                if (d > dJ) { dJ = d; j = x }
            }
            var l = -1; var dL = 0.0
            for (x in k + 1 until i + n) {
                val xx = x % n
                val d = abs(cross(hull[i], hull[k], hull[xx]))
                if (d > dL) { dL = d; l = xx }
            }
            // When k = i + n − 1 the two are adjacent across the wrap, the far arc is empty, and l
            // stays −1.
            if (j < 0 || l < 0) continue
            val area = dJ + dL
            if (area > bestArea) { bestArea = area; bi = i; bj = j; bk = k; bl = l }
        }
        if (bestArea <= 0) return null
        return listOf(hull[bi], hull[bj], hull[bk], hull[bl])
    }

    /** Z-компонента векторного произведения векторов o→a и o→b. */
    private fun cross(o: Pt, a: Pt, b: Pt): Double =
        (a.x - o.x).toDouble() * (b.y - o.y) - (a.y - o.y).toDouble() * (b.x - o.x)

    /** Расставить вершины обходом по кругу вокруг центра, начиная с угла
     *  с наименьшей суммой x + y. */
    fun order(q: List<Pt>): Quad {
        // Uses the centroid of the four vertices as the pivot for the angle sort.
        val cx = q.sumOf { it.x.toDouble() } / 4.0
        val cy = q.sumOf { it.y.toDouble() } / 4.0
        // With y pointing down, increasing atan2 runs clockwise on screen. Example: (10,10),
        // (90,12), (88,80), (8,78) around (49,45) sort to −138°, −39°, 42°, 141°.
        val sorted = q.sortedBy { atan2(it.y - cy, it.x - cx) }
        // начинаем с вершины с минимальным x + y (левый верхний угол листа)
        val start = sorted.indices.minBy { sorted[it].let { p -> p.x + p.y } }
        val ordered = (0 until 4).map { sorted[(start + it) % 4] }
        return Quad(ordered[0], ordered[1], ordered[2], ordered[3])
    }

    /**
     * Поднять четырёхугольник из рабочего разрешения в полный кадр, прижав
     * углы к границам кадра.
     */
    fun scaleUp(q: Quad, smallW: Int, smallH: Int, fullW: Int, fullH: Int): Quad {
        // Axes scale separately. A 400×300 work image from a 4000×3000 frame gives sx = sy = 10.
        val sx = fullW.toFloat() / smallW
        val sy = fullH.toFloat() / smallH
        fun p(pt: Pt) = PageGeometry.clamp(Pt(pt.x * sx, pt.y * sy), fullW, fullH)
        return Quad(p(q.tl), p(q.tr), p(q.br), p(q.bl))
    }

    /** Размер рабочей картинки для кадра [w]×[h]: большая сторона не больше [WORK_SIDE]. */
    fun workSize(w: Int, h: Int): Pair<Int, Int> {
        // Example: 640×480 gives k = 0.625 and a 400×300 result. A frame already within WORK_SIDE
        // is returned unchanged and is never enlarged.
        val k = WORK_SIDE / maxOf(w, h).toFloat()
        return if (k >= 1f) w to h else maxOf(1, (w * k).toInt()) to maxOf(1, (h * k).toInt())
    }

    /** Белизна пикселя: наименьший канал минус половина разброса каналов. */
    fun whiteness(argb: Int): Int {
        val r = argb shr 16 and 0xFF
        val g = argb shr 8 and 0xFF
        val b = argb and 0xFF
        val mn = min(r, min(g, b))
        val mx = max(r, max(g, b))
        // Greys keep their value: (200,200,200) gives 200. Colour is penalised: (250,200,150)
        // gives 150 − 50 = 100, and (255,0,0) clamps to 0.
        return (mn - (mx - mn) / 2).coerceAtLeast(0)
    }

    /**
     * Результат поиска на одном кадре.
     *
     * [threshold] — порог яркости, при котором нашёлся лист.
     */
    class Candidate(val quad: Quad, val score: Double, val threshold: Int)
}
