/*
 * Wraps the activity's ORD fingerprint prompt as a suspend callable returning its Boolean result.
 */
package ru.nornetia.vk.scanner

/** Asks for a fingerprint for the ORD server when the ORD token has to be renewed. */
class OrdTokenFingerprintStep(private val activity: MainActivity) {
    suspend operator fun invoke(): Boolean = activity.askFingerprint(Server.ORD)
}
