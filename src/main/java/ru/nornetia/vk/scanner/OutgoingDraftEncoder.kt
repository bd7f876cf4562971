/*
 * Wraps an outgoing page as a no-argument function returning its encoded draft.
 */
package ru.nornetia.vk.scanner

class OutgoingDraftEncoder(private val page: OutgoingPage) : () -> String {
  override fun invoke(): String = page.encodedDraft()
}
