/*
 * Exposes activity.ordToken for one pairing as a callback that passes the refresh flag through
 * unchanged.
 */
package ru.nornetia.vk.scanner

/** Источник токена Ординаторской для проверки календаря. */
internal class CheckOrdToken(private val activity: MainActivity, private val paired: Paired) {
    suspend operator fun invoke(refresh: Boolean): String = activity.ordToken(paired, refresh)
}
