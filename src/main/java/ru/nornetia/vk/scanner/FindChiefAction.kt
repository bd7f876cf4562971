/*
 * Two-argument callback passing query and offset unchanged to MainActivity.findChief.
 */
package ru.nornetia.vk.scanner

private class FindChiefAction(val activity: MainActivity) : (String, Int) -> Unit {
    override fun invoke(query: String, offset: Int) = activity.findChief(query, offset)
}
