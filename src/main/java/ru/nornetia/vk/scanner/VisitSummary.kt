/*
 * Holds one visit's listing fields, with dates kept as plain strings.
 */
package ru.nornetia.vk.scanner

data class VisitSummary(
    val id: String,
    val patientId: String,
    val name: String,
    val birth: String,
    val consultDate: String,
    val savedAt: String,
    val hasDocuments: Boolean
)
