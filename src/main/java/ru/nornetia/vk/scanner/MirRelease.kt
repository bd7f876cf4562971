/*
 * Reads a small JSON release manifest from the clinic server and turns it into a verified APK in
 * the cache. fetch caps and parses the manifest, parse validates every field, and prepare reuses
 * or downloads the file. Both paths run verifyStream for exact size and SHA-256, then checkPackage
 * for package, version code and signers.
 */
package ru.nornetia.vk.scanner

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class MirRelease private constructor(
    val version: String,
    val notes: String,
    val code: Int,
    val download: String,
    private val size: Int,
    private val sha256: String,
) {
    fun newerThan(installedCode: Int): Boolean = code > installedCode

    /**
     * checkActive runs between buffers and before the rename, and is expected to throw to abort;
     * progress gets whole percents only during a fresh download, not when a cached file is
     * rechecked.
     */
    fun prepare(context: android.content.Context, checkActive: () -> Unit, progress: (Int) -> Unit): File {
        check(newerThan(BuildConfig.VERSION_CODE)) { "Check failed." }
        val dir = updateDirectory(context)
        check(dir.isDirectory || dir.mkdirs()) { "Check failed." }
        val file = File(dir, "$code.apk")
        // A cached file is returned only after full re-verification; an IOException from either
        // check deletes it and falls through to a fresh download.
        if (file.isFile) {
            try {
                checkFile(context, file, checkActive)
                return file
            } catch (_: IOException) {
                file.delete()
            }
        }
        // The download lands in a temp file in the same directory, so a partial or rejected body
        // never carries the final name.
        val temp = File.createTempFile("release-", ".apk", dir)
        try {
            receive(download) { reply ->
                val length = reply.contentLengthLong
                // A length of -1 means unknown and is allowed; any declared length must equal the
                // manifest size.
                if (length != -1L && length != size.toLong()) throw IOException("APK length mismatch")
                reply.inputStream.use { input ->
                    FileOutputStream(temp).use { output -> verifyStream(input, output, checkActive, progress) }
                }
            }
            checkPackage(context, temp)
            checkActive()
            check(temp.renameTo(file)) { "Check failed." }
            // Older digit-named APKs are removed; temp files start with release- and never match
            // the pattern.
            dir.listFiles { _, name -> Regex("[0-9]+\\.apk").matches(name) && name != file.name }?.forEach { it.delete() }
        } finally {
            temp.delete()
        }
        return file
    }

    private fun checkPackage(context: android.content.Context, file: File) {
        val manager = context.packageManager
        val archive = manager.getPackageArchiveInfo(file.absolutePath, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
        val installedInfo = context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
        val installed = installedInfo.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // Package and version code must match the manifest, and the archive's signer set must
        // equal the installed app's signer set, which may not be empty.
        if (
            archive?.packageName != context.packageName ||
            archive.longVersionCode != code.toLong() ||
            installed.isEmpty() ||
            archive.signingInfo?.apkContentsSigners?.toSet() != installed
        ) {
            throw IOException("APK package, version or signer mismatch")
        }
    }

    private fun checkFile(context: android.content.Context, file: File, checkActive: () -> Unit) {
        file.inputStream().use { input -> verifyStream(input, null, checkActive) }
        checkPackage(context, file)
    }

    /**
     * The byte count is checked before hashing or writing, so an oversized body stops at the first
     * buffer past size. Percent uses Long math because total times 100 overflows Int near 100 MB;
     * 50 MB read of 100 MB reports 50, once.
     */
    internal fun verifyStream(input: InputStream, output: java.io.OutputStream?, checkActive: () -> Unit, progress: (Int) -> Unit = {}) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var total = 0
        var reported = 0
        while (true) {
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            if (total > size) throw IOException("APK exceeds manifest size")
            digest.update(buffer, 0, read)
            output?.write(buffer, 0, read)
            val percent = (total * 100L / size).toInt()
            if (percent != reported) {
                progress(percent)
                reported = percent
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // Total must equal size, so a truncated body also fails, and the lowercase hex digest must
        // equal the manifest hash.
        if (total != size || actual != sha256) throw IOException("APK integrity mismatch")
    }

    companion object {
        private const val MAX_MANIFEST = 8_192
        private const val MAX_APK = 100 * 1024 * 1024
        private val origin = "https://${Server.CLINIC.productionHost}"
        private const val PACKAGE = "ru.nornetia.mirvracha.secure"
        private val versionPattern = Regex("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}")
        private val shaPattern = Regex("[0-9a-f]{64}")

        fun updateDirectory(context: android.content.Context) = File(context.cacheDir, "mir-updates")

        fun fetch(): MirRelease? = receive("$origin/downloads/mir-vracha/latest.json?notes=1") { reply ->
            reply.inputStream.use { input ->
                val bytes = ByteArrayOutputStream()
                val chunk = ByteArray(1024)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    // Checked before writing, so at most 8192 bytes are kept; a 9000 byte manifest
                    // fails on its ninth 1024-byte chunk.
                    if (bytes.size() + count > MAX_MANIFEST) throw IOException("Release metadata too large")
                    bytes.write(chunk, 0, count)
                }
                parse(JSONObject(bytes.toString(Charsets.UTF_8.name())))
            }
        }

        private fun <T> receive(url: String, read: (HttpURLConnection) -> T): T {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Redirects are not followed, so a 3xx reply ends in the IOException below;
                // identity encoding keeps Content-Length equal to the bytes verifyStream counts.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 5_000
                connection.readTimeout = 10_000
                connection.setRequestProperty("Accept-Encoding", "identity")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Release server returned ${connection.responseCode}")
                return read(connection)
            } finally {
                connection.disconnect()
            }
        }

        fun parse(source: JSONObject): MirRelease? {
            if (source.optString("package") != PACKAGE) return null
            val version = source.optString("version")
            // as? Int returns null for strings, fractions and numbers org.json stored as Long.
            val code = source.opt("version_code") as? Int ?: return null
            val size = source.opt("size") as? Int ?: return null
            val sha = source.optString("sha256")
            // The path is rebuilt from the code and must match the manifest's download field, so
            // the APK URL is always origin plus this path.
            val download = "/downloads/mir-vracha/$code.apk"
            if (!version.matches(versionPattern) || code !in 1..2_100_000_000 || size !in 1..MAX_APK || !sha.matches(shaPattern) || source.optString("download") != download) return null
            // Control characters are dropped from the notes before truncation
            val cleanNotes = (source.opt("notes") as? String).orEmpty().filter { it.code >= 0x20 }.take(500).trim()
            return MirRelease(version, cleanNotes, code, origin + download, size, sha)
        }
    }
}
