/*
 * Holds a sheet's four corners and replaces one corner at a time through with. The indexes 0–3
 * follow the same tl, tr, br, bl order that corners returns.
 */
package ru.nornetia.vk.scanner

// Четыре угла листа на кадре. Порядок углов всегда tl (левый верхний),
// tr (правый верхний), br (правый нижний), bl (левый нижний).
data class Quad(val tl: Pt, val tr: Pt, val br: Pt, val bl: Pt) {
    /**
     * This is rebuilt on every read, so each call gives a fresh list.
     */
    val corners: List<Pt> get() = listOf(tl, tr, br, bl)

    /** Copy with [p] replacing corner [index] (0–3 in tl, tr, br, bl order). */
    fun with(index: Int, p: Pt): Quad = when (index) {
        0 -> copy(tl = p)
        1 -> copy(tr = p)
        2 -> copy(br = p)
        3 -> copy(bl = p)
        else -> throw IndexOutOfBoundsException(index.toString())
    }
}
