/*
 * Loads the plan for the given day using the stored token, which must be non-null.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate

/** Загрузить план за день [day]. */
internal class LoadPlanRequest(
    private val activity: StaffActivity,
    private val token: String?,
    private val day: LocalDate,
) {
    suspend fun run() {
        activity.loadPlan(token!!, day)
    }
}
