/*
 * Pairs the phone with Ord from scanned text, then resets the previous session and publishes the
 * new pairing before a first calendar check. A parse or pair failure propagates before any state
 * is touched.
 */
package ru.nornetia.vk.scanner

import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectOrdFlow(private val text: String, private val activity: MainActivity) {
    suspend operator fun invoke() {
        val scan = OrdCore.pairScan(text)
        // Uses the model name, or a fallback when it is null, capped at 30 characters for the
        // label.
        val label = (Build.MODEL ?: "phone").take(30)
        val paired = withContext(Dispatchers.IO) { PairRequest(scan, activity, label).invoke() }
        // Состояние прошлой сессии сбрасываем только после успешного pair.
        activity.ordPass.clear()
        activity.ordConnection.value = null
        activity.calView.value = null
        withContext(Dispatchers.IO) { ClearOrdCache(activity).invoke() }
        activity.ordPaired.value = paired
        // Сразу первая проверка календаря; ошибку проверки показываем, привязка остаётся.
        try {
            activity.checkOrd(paired)
        } catch (e: Exception) {
            Log.w(MainActivity.LOG_TAG, Messages.logLine(e, Server.ORD))
            activity.fail(
                "Телефон привязан к Ординаторской. ${Messages.forException(e, Server.ORD)}" +
                " Затем нажмите «Проверить связь».",
            )
        }
    }
}
