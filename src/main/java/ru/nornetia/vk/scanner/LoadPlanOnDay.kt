/*
 * Loads the activity's plan for the given day; a null token throws NullPointerException.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

suspend fun loadPlanOnDay(
    activity: StaffActivity,
    token: String?,
    day: LocalDate,
) {
    activity.loadPlan(token!!, day)
}
