/*
 * Reloads a day's plan after a save and reports the outcome through the activity's message.
 * Cancellation is rethrown untouched. Any other failure either clears the workspace, or empties
 * the plan, reselects the day, sets a month-based start date and flags the plan stale for
 * reloading.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.ScrollState
import java.time.LocalDate
import java.util.concurrent.CancellationException

internal class SavePlanTask(
    private val activity: StaffActivity,
    private val session: String,
    private val day: LocalDate,
) {
    suspend fun run() {
        try {
            activity.loadPlan(session, day)
            activity.message = "Расписание сохранено в ВК."
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine is never reported as a failed reload.
            throw e
        } catch (e: Exception) {
            // An API status of 401, 403 or 404 clears the workspace; any other
            // failure marks the plan as stale so it gets reloaded.
            if ((e as? ApiException)?.status in listOf(401, 403, 404)) {
                activity.clearWorkspace()
            } else {
                activity.setPlan(emptyList())
                activity.board.listScroll = ScrollState(0)
                activity.awaitingSavedPlan = true
                activity.board.selected = day
                activity.planFrom = CalendarLogic.loadFrom(CalMode.MONTH, day)
                activity.setPlanTime(null)
                activity.setPlanStale(true)
                activity.board.ops = null
                activity.board.issue = "План изменён. Обновите сведения."
            }
            // Set after either failure branch, including after the workspace is cleared.
            activity.message = "Сохранено в ВК. План не обновился. Обновите план."
        }
    }
}
