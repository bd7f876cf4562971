/*
 * Function object that calls MainActivity.goChiefHome once per invocation.
 */
package ru.nornetia.vk.scanner

private class Root33GoChiefHomeAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.goChiefHome()
}
