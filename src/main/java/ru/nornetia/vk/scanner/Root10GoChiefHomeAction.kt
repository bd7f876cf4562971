/*
 * Runs goChiefHome on the held MainActivity each time this function is called.
 */
package ru.nornetia.vk.scanner

private class Root10GoChiefHomeAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
