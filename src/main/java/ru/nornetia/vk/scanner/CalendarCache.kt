/*
 * Keeps a text plan on disk encrypted through CacheCipher and reports each read as a CacheLoad
 * outcome. save encrypts, writes a sibling .tmp file and atomically moves it over the target. load
 * checks existence, then age, then reads and decrypts, calling wipe when the data is expired or
 * cannot be used. wipe zeroes and deletes both files and then deletes the cipher key. All file
 * work runs under one lock shared by every instance, and JVM monitors are reentrant, so load can
 * call expireIfOld and wipe while already holding it.
 */
package ru.nornetia.vk.scanner

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The plan lives on disk as ciphertext. Without the cipher key the file is noise.
 *
 * Staleness is not a UI decision. [maxAgeMs] deletes an old cache the moment it
 * is read.
 */
class CalendarCache(
    private val file: File,
    private val cipher: CacheCipher,
    /** Maximum age of the file; null means the cache never expires. */
    private val maxAgeMs: Long? = null,
    /** Injectable clock. Defaults to the wall clock. */
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** True after an expired cache was deleted; reset by a successful [save]. */
    var wasExpired: Boolean = false
        private set

    fun exists(): Boolean = file.exists()

    fun isExpired(): Boolean {
        val max = maxAgeMs ?: return false
        if (!file.exists()) return false
        // With maxAgeMs = OPS_MAX_AGE_MS (2,592,000,000), a file written 31 days ago gives age
        // 2,678,400,000 > max and is expired; a file stamped 2 days ahead gives -172,800,000 <
        // -86,400,000 and is expired too.
        val age = clock() - file.lastModified()
        // A huge negative age means the clock was shifted back. The cache is
        // then treated as expired as well.
        return age > max || age < -CLOCK_SLACK_MS
    }

    /** Deletes an expired cache. Returns whether anything was deleted. */
    fun expireIfOld(): Boolean = synchronized(fileLock) {
        // isExpired takes no lock itself; checking it here under fileLock keeps the check and the
        // wipe together against other instances.
        if (!isExpired()) return false
        wipe()
        wasExpired = true
        true
    }

    fun save(raw: String): CryptResult {
        // One process-wide mutex, so two instances of the cache cannot
        // rename each other's .tmp.
        return synchronized(fileLock) {
            val plain = raw.toByteArray(Charsets.UTF_8)
            val crypt = try {
                cipher.encrypt(plain)
            } finally {
                // The plaintext copy is useless after encryption.
                plain.fill(0)
            }
            if (crypt is CryptResult.Done) {
                try {
                    file.parentFile?.mkdirs()
                    // A separate .tmp rename so that an interrupted write does not
                    // break the only valid version. The previous generation
                    // is not kept.
                    val tmp = File(file.parentFile, file.name + ".tmp")
                    try {
                        tmp.writeBytes(crypt.bytes)
                        // If the filesystem cannot rename atomically this throws, the catch below
                        // returns Failed, and the previous file stays as it was.
                        Files.move(
                            tmp.toPath(), file.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                    } finally {
                        // After a successful move the .tmp path no longer exists, so this only
                        // removes a partial file left by a failed write or move.
                        tmp.delete()
                    }
                    wasExpired = false
                    crypt
                } catch (e: Exception) {
                    // Only the exception class name goes into the result.
                    CryptResult.Failed(e.javaClass.simpleName)
                    // The key is not wiped: a failed write leaves the existing cache alive.
                }
            } else {
                // NeedsFingerprint / KeyReset / Failed — encryption is impossible,
                // nothing is written to disk.
                crypt
            }
        }
    }

    fun load(): CacheLoad = synchronized(fileLock) {
        // Existence is checked before age, so a missing file reports Empty, not Expired.
        if (!file.exists()) return CacheLoad.Empty
        if (expireIfOld()) return CacheLoad.Expired

        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            // An unreadable file is wiped along with the key, so the next load returns Empty.
            wipe()
            return CacheLoad.Lost
        }

        when (val result = cipher.decrypt(bytes)) {
            is CryptResult.Done -> try {
                CacheLoad.Data(
                    raw = String(result.bytes, Charsets.UTF_8),
                    savedAtMs = file.lastModified().takeIf { it > 0 },
                )
            } finally {
                // The decrypted bytes are not needed once the string is built.
                result.bytes.fill(0)
            }
            // The file is left untouched: the ciphertext is not destroyed, the
            // cache can be opened again with the right unlocking method.
            is CryptResult.NeedsFingerprint -> CacheLoad.NeedsFingerprint
            is CryptResult.KeyReset, is CryptResult.Failed -> {
                // The key is gone or broken. The ciphertext goes with it.
                wipe()
                CacheLoad.Lost
            }
        }
    }

    /**
     * The files are overwritten with zeros best-effort, then the key is deleted
     * (crypto-erase). On journaled flash the old sectors may remain, but they
     * are useless without the key.
     */
    fun wipe() {
        synchronized(fileLock) {
            listOf(file, File(file.parentFile, file.name + ".tmp")).forEach {
                try {
                    if (it.exists()) {
                        it.writeBytes(ByteArray(it.length().toInt()))
                        it.delete()
                    }
                } catch (_: Exception) {
                    // When zeroing fails, the file is still deleted.
                    it.delete()
                }
            }
            try {
                cipher.deleteKey()
            } catch (_: Exception) {
                // No key = nothing to delete.
            }
        }
    }

    companion object {
        /** One lock shared by all [CalendarCache] instances in the process,
         *  so a save from one instance cannot interleave with load/wipe
         *  from another. */
        private val fileLock = Any()

        /** 30 days. */
        const val OPS_MAX_AGE_DAYS = 30
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is beyond Int range, hence the Long
         * arithmetic.
         */
        val OPS_MAX_AGE_MS = OPS_MAX_AGE_DAYS.toLong() * 24L * 60L * 60L * 1000L

        const val FILE_NAME = "ord_calendar.bin"

        /** A separate file for the today op plan, with its own lifetime (see
         *  [OPS_MAX_AGE_MS]), but handled by the same class. */
        const val OPS_FILE_NAME = "ops_plan.bin"

        /** Tolerance for clock skew when reading the file mtime. If the file looks
         *  more than a day newer than now, the system clock was set back and the
         *  cache is destroyed. */
        const val CLOCK_SLACK_MS = 24L * 60 * 60 * 1000
    }
}
