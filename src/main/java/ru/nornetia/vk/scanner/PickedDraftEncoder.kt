/*
 * Wraps a picked file as a no-argument function returning its encoded draft.
 */
package ru.nornetia.vk.scanner

class PickedDraftEncoder(private val file: WorkspacePickedFile) : () -> String {
  override fun invoke(): String = file.encodedDraft()
}
