/*
 * A no-argument callback whose only effect is the activity's back navigation.
 */
package ru.nornetia.vk.scanner

private class BackFromScreen16(private val activity: StaffActivity) : () -> Unit {
    override fun invoke() {
        activity.back()
    }
}
