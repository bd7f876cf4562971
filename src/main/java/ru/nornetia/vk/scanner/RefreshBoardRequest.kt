/*
 * Refreshes the staff board with the stored token, which must be non-null.
 */
package ru.nornetia.vk.scanner

/** Обновить доску. */
internal class RefreshBoardRequest(
    private val activity: StaffActivity,
    private val token: String?,
) {
    suspend fun run() {
        activity.refreshBoard(token!!)
    }
}
