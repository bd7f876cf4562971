/*
 * Returns this activity's lockSession as a no-argument callback bound to that instance.
 */
package ru.nornetia.vk.scanner

fun lockSessionAction(activity: StaffActivity): () -> Unit {
    return activity::lockSession
}
