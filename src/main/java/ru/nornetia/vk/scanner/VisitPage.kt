/*
 * Holds one page of visit summaries with a flag and offset for continuing.
 */
package ru.nornetia.vk.scanner

data class VisitPage(val visits: List<VisitSummary>, val hasMore: Boolean, val nextOffset: Int)
