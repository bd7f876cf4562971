/*
 * Returns this activity's back as a no-argument callback bound to that instance.
 */
package ru.nornetia.vk.scanner

fun backAction(activity: StaffActivity): () -> Unit {
    return activity::back
}
