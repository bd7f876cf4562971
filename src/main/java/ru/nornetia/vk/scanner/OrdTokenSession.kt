/*
 * Builds a new AuthSession on each call from the paired server's base URL and device id and the
 * activity's ORD keys and pass, and returns the token it produces.
 */
package ru.nornetia.vk.scanner

/** Obtains the ORD token; with `fresh` the stored ORD pass is dropped first. */
class OrdTokenSession(private val fresh: Boolean, private val activity: MainActivity, private val paired: Paired) {
    suspend operator fun invoke(): String {
        // The pass is cleared before the session is built, so the session receives the emptied
        // pass.
        if (fresh) activity.ordPass.clear()
        return AuthSession(ApiClient(paired.baseUrl, activity.transport), paired.deviceId, activity.ordKeys, activity.ordPass)
            .token { activity.askFingerprint(Server.ORD) }
    }
}
