/*
 * Assembles a multipart/form-data body in memory: one part per text field in list order, then one
 * file part with its content type, then the closing boundary.
 */
package ru.nornetia.vk.scanner

import java.io.ByteArrayOutputStream

object Multipart {
    fun build(
        boundary: String,
        fields: List<Pair<String, String>>,
        fileField: String,
        fileName: String,
        fileType: String,
        fileBytes: ByteArray,
    ): ByteArray {
        val out = ByteArrayOutputStream(fileBytes.size + 1024)
        fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        for ((name, value) in fields) {
            text(
                "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$name\"\r\n\r\n" +
                    "$value\r\n",
            )
        }
        text(
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"$fileField\"; filename=\"$fileName\"\r\n",
        )
        text("Content-Type: $fileType\r\n\r\n")
        out.write(fileBytes)
        // The file bytes are followed by CRLF before the final delimiter, which ends with two
        // dashes after the boundary.
        text("\r\n--$boundary--\r\n")
        return out.toByteArray()
    }
}
