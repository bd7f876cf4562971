/*
 * Returns the first page, at index 0, of a workspace document.
 */
package ru.nornetia.vk.scanner

class ResumeDocumentPage(private val content: WorkspaceDocument) {
    suspend operator fun invoke() = content.page(0)
}
