/*
 * Runs OrdCore.checkPlan for the paired server, supplying a VK token step and the activity's
 * transport.
 */
package ru.nornetia.vk.scanner

class VkRecheckPlan(private val paired: Paired, private val activity: MainActivity) {
    suspend operator fun invoke() {
        OrdCore.checkPlan(paired, VkRecheckTokenStep(activity, paired)::invoke, activity.transport)
    }
}
