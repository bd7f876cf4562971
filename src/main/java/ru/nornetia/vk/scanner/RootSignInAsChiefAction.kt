/*
 * Each invocation calls signInAsChief once on the stored activity, without arguments.
 */
package ru.nornetia.vk.scanner

/** Click action for Root — bridges to a MainActivity method. */
private class RootSignInAsChiefAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.signInAsChief()
}
