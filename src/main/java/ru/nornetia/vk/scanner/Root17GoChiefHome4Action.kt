/*
 * Another no-argument bridge that only runs goChiefHome on the held activity.
 */
package ru.nornetia.vk.scanner

private class Root17GoChiefHome4Action(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
