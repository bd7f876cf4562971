/*
 * Loops forever, checking rights at once and then every 20 or 10 seconds, skipping checks while
 * busy.
 */
package ru.nornetia.vk.scanner

import kotlinx.coroutines.delay

suspend fun StaffActivity.watchRights() {
    if (!busy) verifyRights()
    while (true) {
        // Пока открыта карточка или документ, права проверяются чаще.
        val delayMilliseconds = if (card == null && document == null) 20_000L else 10_000L
        delay(delayMilliseconds)
        if (!busy) verifyRights()
    }
}
