/*
 * Fetches doctors for the current patient from patients/assignments and stores them in the
 * activity as an assignment form keyed by the patient id, with one option per doctors entry in
 * array order.
 */
package ru.nornetia.vk.scanner

internal class AssignmentsRefresh(
    private val activity: StaffActivity,
    private val current: PatientCard,
    private val token: String,
) {
    suspend fun run() {
        val body = activity.json("patient_id" to current.id)
        val response = activity.call("patients/assignments", body, token)
        val array = response.getJSONArray("doctors")
        // Drop the result if another card was opened in the meantime.
        if (activity.card?.id == current.id) {
            activity.setAssignments(
                StaffActivity.AssignmentForm(
                    current.id,
                    List(array.length()) { index ->
                        val item = array.getJSONObject(index)
                        // Each entry must hold id, login and assigned, or the get calls throw
                        // JSONException.
                        StaffActivity.AssignmentOption(
                            item.getString("id"),
                            item.getString("login"),
                            item.getBoolean("assigned"),
                        )
                    },
                ),
            )
        }
    }
}
