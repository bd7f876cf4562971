/*
 * Callback forwarding every invocation to backFromPatient on the stored MainActivity.
 */
package ru.nornetia.vk.scanner

private class BackFromPatientAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.backFromPatient()
}
