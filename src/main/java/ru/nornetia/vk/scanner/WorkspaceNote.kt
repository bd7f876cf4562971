/*
 * Immutable value for one server-side note, produced by WorkspaceParser.notes.
 */
package ru.nornetia.vk.scanner

data class WorkspaceNote(
    val id: String,
    val label: String,
    val version: Int,
    val text: String,
    val savedAt: String,
)
