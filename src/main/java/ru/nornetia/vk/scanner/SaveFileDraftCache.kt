/*
 * Saves the encoded file draft text in the activity's file draft cache and returns the cache's
 * result.
 */
package ru.nornetia.vk.scanner

internal suspend fun saveFileDraftCache(activity: MainActivity, encoded: String): CryptResult =
    activity.fileDraftCache.save(encoded)
