/*
 * Returns the plan that OrdCore saved in this feed source's cache.
 */
package ru.nornetia.vk.scanner

fun FeedSource.cachedPlan(): CalendarView? = OrdCore.savedPlan(cache)
