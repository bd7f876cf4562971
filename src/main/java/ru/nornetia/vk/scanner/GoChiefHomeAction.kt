/*
 * Callback forwarding every invocation to goChiefHome on the stored MainActivity.
 */
package ru.nornetia.vk.scanner

private class GoChiefHomeAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
