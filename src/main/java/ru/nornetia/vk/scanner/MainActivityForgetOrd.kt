/*
 * Runs the unpairing request on the IO dispatcher, then clears session, password and cached views
 * whatever the outcome, and reports which outcome applied.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Unpairs the phone from the Ord server and clears all local Ord state
suspend fun MainActivity.forgetOrd(p: Paired) {
    val outcome = withContext(Dispatchers.IO) { ForgetOrdOutcomeTask(p, this@forgetOrd)() }
    ChiefWebActivity.forgetSession(p.baseUrl, Server.ORD)
    ordPass.clear()
    board.tasks = null
    ordPaired.value = null; ordConnection.value = null; calView.value = null
    // Every outcome other than DONE gets the already-revoked message.
    ok(if (outcome == ForgetOutcome.DONE) "Телефон отвязан от Ординаторской."
       else "Сервер уже отозвал телефон. Сохранённая привязка удалена.")
}
