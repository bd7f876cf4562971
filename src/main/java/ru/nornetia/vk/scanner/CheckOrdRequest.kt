/*
 * Runs OrdCore.check for one pairing, with a token callback bound to that same pairing and the
 * activity's shared transport.
 */
package ru.nornetia.vk.scanner

/** Запрос к core: проверить календарь с источником токена и транспортом. */
internal class CheckOrdRequest(
    private val paired: Paired,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): CalendarCheck =
        OrdCore.check(paired, CheckOrdToken(activity, paired)::invoke, activity.transport)
}
