/*
 * Adapts activity.vkToken into a suspend function of the fresh flag alone, so it can be handed to
 * OrdCore.checkPlan.
 */
package ru.nornetia.vk.scanner

/** Obtains the VK token for the plan check. */
class VkRecheckTokenStep(private val activity: MainActivity, private val paired: Paired) {
    suspend operator fun invoke(fresh: Boolean): String = activity.vkToken(paired, fresh)
}
