/*
 * No-argument function object delegating every call to MainActivity.goChiefHome.
 */
package ru.nornetia.vk.scanner

private class Root15GoChiefHomeAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
