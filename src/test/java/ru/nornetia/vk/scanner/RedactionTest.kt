/*
 * Checks the redaction helpers on fixed numbers: touch points turned into a whole-pixel page
 * rectangle, ink filled into a pixel array, and a rectangle moved when the page turns.
 */
package ru.nornetia.vk.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RedactionTest {
    @Test
    fun rectCoversEveryTouchedPixelAndDropsSlivers() {
        // The outer edges round outward, so 3.2 becomes 3 and 10.7 becomes 11. The second call
        // clamps -5 to 0 and 150 to 100.
        assertEquals(PixRect(3, 5, 11, 20), Redaction.rect(Pt(10.7f, 5f), Pt(3.2f, 20f), 100, 100))
        assertEquals(PixRect(90, 0, 100, 10), Redaction.rect(Pt(90f, -5f), Pt(150f, 10f), 100, 100))
        assertNull(Redaction.rect(Pt(0f, 0f), Pt(5f, 50f), 100, 100))
        assertNull(Redaction.rect(Pt(120f, 0f), Pt(150f, 50f), 100, 100))
    }

    @Test
    fun applyPaintsInsideOnlyAndRotationFollowsThePage() {
        val w = 4; val h = 3
        val pixels = IntArray(w * h) { 0x00FFFFFF }
        Redaction.apply(pixels, w, h, listOf(PixRect(1, 1, 3, 9)))
        val black = (0 until w * h).filter { pixels[it] == Redaction.INK }
        assertEquals(listOf(5, 6, 9, 10), black)
        // after a clockwise turn the w×h page is h×w: the pixel (x, y) goes to (h-1-y, x)
        assertEquals(PixRect(0, 1, 2, 3), Redaction.rotateCw(PixRect(1, 1, 3, 3), h))
    }
}
