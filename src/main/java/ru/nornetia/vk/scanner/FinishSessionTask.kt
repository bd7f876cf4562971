/*
 * Closes a document session and picks the next screen. When paired and the session has no patient,
 * it saves the session's documents off the main thread before reporting success. A session with
 * both a patient and a pairing returns to the patient card and reloads it, or closes the workspace
 * while the activity is hidden; every other case goes Home, even after a failure, which is then
 * rethrown.
 */
package ru.nornetia.vk.scanner

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FinishSessionTask(
    private val paired: Paired?,
    private val session: Screen.InSession,
    private val activity: MainActivity,
    private val ticket: Long,
    private val selected: String?,
) {
    suspend operator fun invoke() {
        try {
            // Documents are saved only for a session without a patient; with no pairing, nothing
            // is sent and only the success message is shown.
            if (paired != null && session.patientId == null) {
                val token = activity.accessToken(paired)
                withContext(Dispatchers.IO) { activity.closeSession(paired, token, session) }
            }
            activity.ok("Сеанс завершён.")
        } catch (t: Throwable) {
            // The screen is left the same way whether or not closing the session failed.
            if (session.patientId != null && paired != null) {
                if (activity.hidden) {
                    activity.closeWorkspace()
                    throw t
                }
                activity.screen.value = Screen.PatientCard
                refreshCard(paired)
            } else activity.screen.value = Screen.Home
            throw t
        }
        if (session.patientId != null) {
            if (paired != null) {
                if (activity.hidden) {
                    activity.closeWorkspace()
                    return
                }
                activity.screen.value = Screen.PatientCard
                refreshCard(paired)
            } else activity.screen.value = Screen.Home
        } else activity.screen.value = Screen.Home
    }

    private suspend fun refreshCard(paired: Paired) {
        try {
            val card = withContext(Dispatchers.IO) {
                activity.loadPatientCard(paired, selected, session)
            }
            // A late result is dropped unless the activity is visible, the ticket is still
            // accepted, the card screen is still shown and the card belongs to this session's
            // patient.
            if (!activity.hidden && activity.calendarVisibility.accepts(ticket) &&
                activity.screen.value == Screen.PatientCard && card.id == session.patientId
            ) activity.patientCard.value = card
        } catch (error: Exception) {
            // The failure is logged and shown but not rethrown, because the session is already
            // closed by now.
            Log.w(MainActivity.LOG_TAG, "Unable to refresh patient card after document session", error)
            activity.fail("Сеанс закрыт, но карточку не удалось обновить. Повторите открытие карточки.")
        }
    }
}
