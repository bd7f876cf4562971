/*
 * Loads a patient card on Dispatchers.IO and stores it in activity.card.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает карту пациента в фоне (IO) и кладет ее в [StaffActivity.card]. */
internal class PatientCardLoader(
    private val activity: StaffActivity, private val token: String?, private val op: CalOp,
) {
    suspend fun run() {
        // The assignment follows withContext, so a failing request leaves card unchanged.
        activity.card = withContext(Dispatchers.IO) { PatientCardRequest(activity, token, op).run() }
    }
}
