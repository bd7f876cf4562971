/*
 * Wipes the activity's shared ord cache; ConnectOrdFlow calls it on the IO dispatcher.
 */
package ru.nornetia.vk.scanner

internal class ClearOrdCache(private val activity: MainActivity) {
    suspend operator fun invoke() = activity.ordCache.wipe()
}
