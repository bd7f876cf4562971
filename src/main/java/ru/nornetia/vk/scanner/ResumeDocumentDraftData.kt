/*
 * Loads the saved document draft from the activity's file draft cache.
 */
package ru.nornetia.vk.scanner

internal suspend fun resumeDocumentDraftData(activity: MainActivity): CacheLoad =
    activity.fileDraftCache.load()
