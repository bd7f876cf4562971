/*
 * Carries one chosen operation's fields as plain strings, and visitId may be null.
 */
package ru.nornetia.vk.scanner

data class SelectedOperation(
    val id: String,
    val date: String,
    val clinic: String,
    val status: String,
    val operation: String,
    val visitId: String?,
    val sheetWarning: String,
)
