/*
 * Loads the plan for CalendarLogic's today; a null token throws NullPointerException.
 */
package ru.nornetia.vk.scanner

suspend fun loadTodayPlan(
    activity: StaffActivity,
    token: String?,
) {
    val today = CalendarLogic.today()

    activity.loadPlan(token = token!!, day = today)
}
