/*
 * Function object that calls devices on its MainActivity whenever invoked.
 */
package ru.nornetia.vk.scanner

private class MainMenu20DevicesAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.devices()
}
