/*
 * Calls goChiefHome on its activity whenever invoked, returning that call's result.
 */
package ru.nornetia.vk.scanner

private class Root17GoChiefHomeAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
