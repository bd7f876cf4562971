/*
 * Exposes the page's encoded draft as a string through a private extension.
 */
package ru.nornetia.vk.scanner

private fun OutgoingPage.encodedDraftOf(): String = encodedDraft()
