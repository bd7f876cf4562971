/*
 * Loads the current card's notes on the IO dispatcher through PatientNotesLoader, then stores them
 * in the activity on the caller's dispatcher.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PatientNotesRefresh(
    private val activity: StaffActivity,
    private val current: PatientCard,
    private val token: String,
) {
    suspend fun run() {
        // Any load failure propagates out of run unhandled.
        val list = withContext(Dispatchers.IO) {
            PatientNotesLoader(activity, token, current).load()
        }
        // Drop the result if another card was opened in the meantime.
        if (activity.card?.id == current.id) {
            activity.setPatientNotes(list)
        }
    }
}
