/*
 * Runs a suspend action and turns any thrown Exception into a log line and a failure message for
 * that server.
 */
package ru.nornetia.vk.scanner

import android.util.Log

internal suspend fun runBlock(
    block: suspend () -> Unit,
    server: Server,
    activity: MainActivity,
) {
    try {
        block()
    } catch (exception: Exception) {
        // Clinic rejected this device: drop drafts tied to it
        if (
            server == Server.CLINIC &&
            exception is ApiException &&
            exception.code in setOf("device_revoked", "device_unknown", "chief_only")
        ) {
            // Drafts are only cleared for a clinic error whose code is one of the three listed.
            activity.clearClinicalDrafts()
        }
        Log.w(MainActivity.LOG_TAG, Messages.logLine(exception, server))
        activity.fail(Messages.forException(exception, server))
    } finally {
        // This runs in finally, so busy is reset whether the block succeeds or throws.
        activity.busy.value = false
    }
}
