/*
 * Callback forwarding every invocation to backChief on the stored MainActivity.
 */
package ru.nornetia.vk.scanner

private class BackChiefAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.backChief()
}
