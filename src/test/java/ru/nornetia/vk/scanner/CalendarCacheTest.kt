/*
 * Checks how CalendarCache chooses among empty, decrypted, fingerprint-gated, expired and lost
 * loads. Its clock is a lambda over a mutable `now`, so the test moves time freely. Its cipher is
 * a fake whose decrypt result can be forced.
 */
package ru.nornetia.vk.scanner

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarCacheTest {
    private var answer: CryptResult? = null
    private var keyDeleted = false
    /**
     * Encrypt reverses the bytes and decrypt reverses them back unless `answer` is set. A test
     * therefore forces any decrypt outcome by assigning `answer`; `deleteKey` only records that it
     * ran.
     */
    private val cipher = object : CacheCipher {
        override fun encrypt(plain: ByteArray) = CryptResult.Done(plain.reversedArray())
        override fun decrypt(blob: ByteArray) = answer ?: CryptResult.Done(blob.reversedArray())
        override fun deleteKey() { keyDeleted = true }
    }
    private val file = File(Files.createTempDirectory("cal").toFile(), CalendarCache.FILE_NAME)

    @Test
    fun ageAndKeyDecideWhatALoadReturns() {
        var now = 0L
        val cache = CalendarCache(file, cipher, CalendarCache.OPS_MAX_AGE_MS) { now }
        assertTrue(cache.load() is CacheLoad.Empty)
        cache.save("plan")
        // A copy exactly the maximum age old still loads as data; one millisecond more, further
        // down, expires it.
        now = file.lastModified() + CalendarCache.OPS_MAX_AGE_MS
        assertEquals("plan", (cache.load() as CacheLoad.Data).raw)
        answer = CryptResult.NeedsFingerprint
        assertTrue(cache.load() is CacheLoad.NeedsFingerprint)
        assertTrue(file.exists())
        answer = null
        now += 1
        assertTrue(cache.load() is CacheLoad.Expired)
        // Expiry deletes both the key and the file, and `wasExpired` stays set until the next save
        // clears it.
        assertTrue(cache.wasExpired && keyDeleted && !file.exists())
        // A clock set back by more than a day also expires the copy.
        cache.save("plan")
        assertFalse(cache.wasExpired)
        now = file.lastModified() - CalendarCache.CLOCK_SLACK_MS - 1
        assertTrue(cache.isExpired())
        // A cache built without the max-age argument does not treat the same file and clock as
        // expired.
        assertFalse(CalendarCache(file, cipher) { now }.isExpired())
        // A key that is gone takes the ciphertext with it.
        now = file.lastModified()
        answer = CryptResult.KeyReset
        assertTrue(cache.load() is CacheLoad.Lost)
        assertFalse(file.exists())
    }
}
