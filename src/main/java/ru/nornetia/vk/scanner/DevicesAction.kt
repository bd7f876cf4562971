/*
 * Adapts a no-argument callback so each call runs devices on the stored MainActivity.
 */
package ru.nornetia.vk.scanner

/** Bound-callable main menu action — bridges compose param to a MainActivity method. */
private class DevicesAction(val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.devices()
}
