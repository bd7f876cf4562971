/*
 * Passes the held encoded string to the activity's file draft cache and returns the cache's
 * CryptResult unchanged.
 */
package ru.nornetia.vk.scanner

/** Saves the encoded draft in the activity's file draft cache. */
class SaveFileDraftSaved(private val activity: MainActivity, private val encoded: String) {
  suspend operator fun invoke(): CryptResult = activity.fileDraftCache.save(encoded)
}
