/*
 * Records the current card on the board only if the allowed set contains "registry".
 */
package ru.nornetia.vk.scanner

internal class RecordIfAllowed(
    private val allowed: Set<String>,
    private val activity: StaffActivity,
    private val current: PatientCard,
) {
    fun run() {
        if ("registry" in allowed) {
            activity.board.record(current)
        }
    }
}
