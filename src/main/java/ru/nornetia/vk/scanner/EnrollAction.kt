/*
 * Returns this activity's enroll as a no-argument callback bound to that instance.
 */
package ru.nornetia.vk.scanner

fun enrollAction(activity: StaffActivity): () -> Unit {
    return activity::enroll
}
