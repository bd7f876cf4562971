/*
 * Loads one page of a workspace document as a bitmap paired with an Int.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap

class DocumentPageLoader(private val content: WorkspaceDocument, private val index: Int) {
  suspend operator fun invoke(): Pair<Bitmap, Int> = content.page(index)
}
