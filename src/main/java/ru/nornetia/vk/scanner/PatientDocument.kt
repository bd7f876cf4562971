/*
 * One patient document, every field held as a plain string.
 */
package ru.nornetia.vk.scanner

data class PatientDocument(
    val id: String,
    val name: String,
    val kind: String,
    val size: String,
    val uploaded: String,
    val source: String
)
