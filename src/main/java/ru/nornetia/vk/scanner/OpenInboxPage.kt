/*
 * Downloads an inbox document, renders one page to a bitmap, then refetches its metadata and
 * returns the bitmap, the page's Int and that metadata only if canOpen holds.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap

import java.io.File

internal suspend fun openInboxPage(
    api: ApiClient,
    authenticated: String,
    item: InboxDocument,
    cacheDir: File?,
    index: Int,
): Triple<Bitmap, Int, InboxDocument> {
    val bytes = api.inboxFile(authenticated, item.key)
    // cacheDir must be non-null; a null throws before any page is rendered.
    val document = WorkspaceDocument(bytes, item.mime, cacheDir!!)
    val pair = try {
        document.page(index)
    } finally {
        // Runs even when page throws, so the workspace copy is always wiped.
        document.wipe()
    }
    return try {
        Triple(pair.first, pair.second, api.inboxDocument(authenticated, item.key).takeIf { opened -> opened.canOpen } ?: throw ApiException("forbidden_role", 403))
    } catch (error: Exception) {
        // Also reached for the forbidden_role rejection, so the bitmap is recycled before any
        // failure propagates.
        pair.first.recycle()
        throw error
    }
}
