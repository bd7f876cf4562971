/*
 * A no-argument callback that goes back by invoking the activity's back.
 */
package ru.nornetia.vk.scanner

private class BackFromScreen18Item13(private val activity: StaffActivity) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
