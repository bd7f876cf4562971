/*
 * Removes comment segments and most APPn segments from a JPEG without re-encoding anything. One
 * private walker reads the stream after SOI segment by segment and hands each segment's marker and
 * byte range to a callback. metadataMarkers collects the markers that would be dropped, and strip
 * copies every other segment's bytes. The walker never reports SOI or EOI, so strip writes both
 * itself to keep the same framing. Malformed input raises BrokenJpeg from either entry point.
 */
package ru.nornetia.vk.scanner

import java.io.ByteArrayOutputStream

/**
 * Finds and drops the metadata segments of a JPEG: comments (0xFE) and the APP1..APP15
 * segments except APP14 (0xEE).
 */
object JpegClean {

    /**
     * The markers of the metadata segments in [data], one per segment, in the order they
     * occur.
     */
    @Throws(BrokenJpeg::class)
    fun metadataMarkers(data: ByteArray): List<Int> {
        val found = mutableListOf<Int>()
        walk(data) { marker, _, _ ->
            if (marker.isDropped()) found.add(marker)
        }
        return found
    }

    /**
     * [data] with the metadata segments dropped and the stream otherwise byte-identical:
     * headers, quantization and Huffman tables, restart markers and the scan itself are
     * copied rather than recoded.
     */
    @Throws(BrokenJpeg::class)
    fun strip(data: ByteArray): ByteArray {
        // The initial capacity is the input size because the output only ever holds a subset of
        // the input's segments plus SOI and EOI.
        val out = ByteArrayOutputStream(data.size)
        out.write(0xFF)
        out.write(SOI)
        walk(data) { marker, start, end ->
            if (!marker.isDropped()) out.write(data, start, end - start)
        }
        out.write(0xFF)
        out.write(EOI)
        return out.toByteArray()
    }

    private fun ByteArray.u(i: Int): Int = this[i].toInt() and 0xFF

    /**
     * Visits every segment up to EOI as [visit]`(marker, start, end)` — [start] at the FF
     * byte, [end] just past the segment, and for SOS that is the end of the scan data with
     * the EOI still to come. Throws on anything not cut exactly at a segment boundary.
     */
    @Throws(BrokenJpeg::class)
    private fun walk(d: ByteArray, visit: (marker: Int, start: Int, end: Int) -> Unit) {
        // Four bytes is the smallest stream that can hold SOI followed by EOI, so shorter data or
        // data without a leading FF D8 is rejected before any indexing.
        if (d.size < 4 || d.u(0) != 0xFF || d.u(1) != SOI) throw BrokenJpeg("не JPEG")
        var i = 2
        var scanned = false
        while (true) {
            if (i + 1 >= d.size) throw BrokenJpeg("нет конца картинки")
            if (d.u(i) != 0xFF) throw BrokenJpeg("ожидался маркер")
            // Extra FF fill bytes before a marker code are skipped, leaving i on the code byte.
            // Because start is i-1, only the last FF is reported, so strip drops the fill.
            var m = d.u(i + 1)
            i++
            while (m == 0xFF) {
                i++
                if (i >= d.size) throw BrokenJpeg("нет конца картинки")
                m = d.u(i)
            }
            if (m == EOI) {
                if (!scanned) throw BrokenJpeg("нет данных изображения")
                return
            }
            // Standalone markers (a second SOI, stuffed 00, RST0..RST7) have no length field and
            // may not appear between segments.
            if (m == SOI || m == 0x00 || m in 0xD0..0xD7) throw BrokenJpeg("маркер не на месте")
            if (i + 2 >= d.size) throw BrokenJpeg("обрыв")
            // The big-endian length counts its own two bytes but not the marker. For example, 00
            // 10 gives a segment ending at i+1+16.
            val len = (d.u(i + 1) shl 8) or d.u(i + 2)
            if (len < 2 || i + 1 + len > d.size) throw BrokenJpeg("длина куска неверна")
            var end = i + 1 + len
            if (m == SOS) {
                scanned = true
                // Scan data ends at the first FF followed by something other than 00, RSTn or FF.
                // Restart markers inside the scan stay part of this segment, and a scan with no
                // marker after it throws.
                while (true) {
                    if (end + 1 >= d.size) throw BrokenJpeg("нет конца картинки")
                    if (d.u(end) == 0xFF) {
                        val n = d.u(end + 1)
                        if (n != 0x00 && n !in 0xD0..0xD7 && n != 0xFF) break
                    }
                    end++
                }
            }
            visit(m, i - 1, end)
            // After a scan, the loop resumes at the marker that ended it, so later segments and
            // further scans are walked the same way.
            i = end
        }
    }

    /**
     * Because && binds tighter than ||, this reads as COM or (APP1..APP15 and not APP14); APP0
     * (0xE0) is kept.
     */
    private fun Int.isDropped(): Boolean =
        this == COM || this in 0xE1..0xEF && this != 0xEE  // APP1..APP15, except APP14 (0xEE)

    private const val SOI = 0xD8
    private const val EOI = 0xD9
    private const val SOS = 0xDA
    private const val COM = 0xFE

    /** Thrown when the data is not a well-formed JPEG. */
    class BrokenJpeg(why: String) : Exception(why)
}
