/*
 * Two-argument callback passing name and borough unchanged to MainActivity.findChief.
 */
package ru.nornetia.vk.scanner

private class MainMenu22FindChiefAction(val activity: MainActivity) : (String, Int) -> Unit {
    override fun invoke(name: String, borough: Int) = activity.findChief(name, borough)
}
