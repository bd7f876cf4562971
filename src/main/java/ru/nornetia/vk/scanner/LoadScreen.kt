/*
 * Reloads the profile, then, when no card is open, reloads an existing plan or, with plan_read
 * rights, the board.
 */
package ru.nornetia.vk.scanner

suspend fun StaffActivity.loadScreen(active: String) {
    reloadProfile(active)
    if (plan != null && card == null) {
        loadPlan(active, board.selected)
    } else if (card == null && account?.rights("allowed").orEmpty().contains("plan_read")) {
        refreshBoard(active)
    }
}
