/*
 * Returns this activity's biometricLogin as a no-argument callback bound to that instance.
 */
package ru.nornetia.vk.scanner

fun biometricLoginAction(activity: StaffActivity): () -> Unit {
    return activity::biometricLogin
}
