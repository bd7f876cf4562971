/*
 * Forgets the pairing through OrdCore, which receives a callback that fetches an ORD token on
 * demand, and returns the resulting ForgetOutcome.
 */
package ru.nornetia.vk.scanner

internal class ForgetOrdOutcomeTask(
    private val paired: Paired,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): ForgetOutcome = OrdCore.forget(
        paired,
        { allowSignIn -> ForgetOrdOutcomeTokenRequest(activity, paired).invoke(allowSignIn) },
        activity.ordKeys,
        activity.ordStore,
        activity.transport,
        activity.ordCache,
    )
}
