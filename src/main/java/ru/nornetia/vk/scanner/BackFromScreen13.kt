/*
 * A no-argument callback that navigates back by calling the activity's back.
 */
package ru.nornetia.vk.scanner

private class BackFromScreen13(private val activity: StaffActivity) : () -> Unit {
    override fun invoke() = activity.back()
}
