/*
 * Builds tiny JPEG streams by hand to test JpegClean. strip must drop the exif and comment
 * segments, keep the other segments and the scan bytes in their order, and throw BrokenJpeg on
 * input it cannot walk to a scan.
 */
package ru.nornetia.vk.scanner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JpegCleanTest {
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /**
     * Each segment's two length bytes count themselves plus the payload, so a length of 0, 4 is
     * followed by two payload bytes.
     */
    private val head = intArrayOf(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 1, 2)
    private val exif = intArrayOf(0xFF, 0xE1, 0, 4, 3, 4)
    private val comment = intArrayOf(0xFF, 0xFE, 0, 3, 0x41)
    private val adobe = intArrayOf(0xFF, 0xEE, 0, 4, 5, 6)
    /**
     * The scan includes a stuffed 0xFF 0x00 pair inside its data, and the test expects those bytes
     * copied unchanged up to the final marker.
     */
    private val scan = intArrayOf(0xFF, 0xDA, 0, 4, 0, 0, 0x11, 0x22, 0xFF, 0x00, 0x33, 0xFF, 0xD9)

    @Test
    fun dropsCommentsAndAppSegmentsButKeepsTheRest() {
        val jpeg = bytes(*head, *exif, *comment, *adobe, *scan)
        // metadataMarkers lists the removed markers in stream order.
        assertEquals(listOf(0xE1, 0xFE), JpegClean.metadataMarkers(jpeg))
        assertArrayEquals(bytes(*head, *adobe, *scan), JpegClean.strip(jpeg))
    }

    @Test
    fun refusesBrokenStreams() {
        // These must be refused: input without the start marker, a stream that stops after a
        // segment, one that ends with no scan, and a segment whose declared length runs past the
        // data.
        assertThrows(JpegClean.BrokenJpeg::class.java) { JpegClean.strip(bytes(0x89, 0x50, 0x4E, 0x47)) }
        assertThrows(JpegClean.BrokenJpeg::class.java) { JpegClean.strip(bytes(*head, *exif)) }
        assertThrows(JpegClean.BrokenJpeg::class.java) { JpegClean.strip(bytes(*head, 0xFF, 0xD9)) }
        assertThrows(JpegClean.BrokenJpeg::class.java) { JpegClean.strip(bytes(0xFF, 0xD8, 0xFF, 0xE1, 0, 40, 1, 2)) }
    }
}
