/*
 * Supplies an ORD token for the pairing and passes on whether a sign-in may be started.
 */
package ru.nornetia.vk.scanner

internal class ForgetOrdOutcomeTokenRequest(
    private val activity: MainActivity,
    private val paired: Paired,
) {
    suspend operator fun invoke(allowSignIn: Boolean): String = activity.ordToken(paired, allowSignIn)
}
