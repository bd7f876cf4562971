/*
 * Callback delegating each call to goChiefHome on the stored MainActivity.
 */
package ru.nornetia.vk.scanner

private class Root34GoChiefHomeAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
