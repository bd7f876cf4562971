/*
 * A no-argument callback that delegates straight to the activity's back method.
 */
package ru.nornetia.vk.scanner

private class BackFromScreen18Item10(private val activity: StaffActivity) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
