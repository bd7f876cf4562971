/*
 * Runs the blocking unpairing call in ScannerCore, passing the activity's keys, store, transport
 * and ops cache.
 */
package ru.nornetia.vk.scanner

internal class ForgetWork(
    private val paired: Paired,
    private val token: String?,
    private val localOnly: Boolean,
    private val activity: MainActivity,
) {
    operator fun invoke() {
        ScannerCore.forget(paired, token, localOnly, activity.keys, activity.store, activity.transport, activity.opsCache)
    }
}
