/*
 * Sends a confirmed cancel request for one operation with the reason typed so far, then reloads
 * the plan.
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState

suspend fun StaffActivity.cancelOperation(operation: CalOp, token: String, reason: MutableState<String>) {
    val body =
        json(
            "operation_id" to operation.opId,
            "reason" to reason.value,
            "confirmed" to "yes",
        )
    call("operations/cancel", body, token)
    loadPlan(token)
}
