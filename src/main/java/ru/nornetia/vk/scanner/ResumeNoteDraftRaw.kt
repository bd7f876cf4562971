/*
 * Loads the saved note draft from the activity's note draft cache.
 */
package ru.nornetia.vk.scanner

internal suspend fun resumeNoteDraftRaw(activity: MainActivity): CacheLoad =
    activity.noteDraftCache.load()
