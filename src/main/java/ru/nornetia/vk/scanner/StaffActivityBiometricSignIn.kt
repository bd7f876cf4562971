/*
 * Signs the server's check with the given Signature, sends the signature with phone_id and role,
 * and starts a session from the reply.
 */
package ru.nornetia.vk.scanner

import android.util.Base64
import java.security.Signature
import org.json.JSONObject
import ru.nornetia.vk.scanner.StaffActivity.StaffFailure

// Подписывает запрос входа и начинает сеанс.
internal suspend fun StaffActivity.biometricSignIn(
    proof: Signature,
    challenge: JSONObject,
    phoneId: String,
) {
    // The decoded check bytes must be fed in before sign(), while the original Base64 string is
    // what gets sent.
    proof.update(Base64.decode(challenge.getString("check"), Base64.DEFAULT))
    val request = json(
        "phone_id" to phoneId,
        "role" to role,
        "check" to challenge.getString("check"),
        "signature" to encode(proof.sign()),
    )
    try {
        startSession(call("signature", request))
    } catch (failure: StaffFailure) {
        // Only an expired challenge is handled here, and every other failure goes back to the
        // caller.
        if (failure.code != "challenge_expired") throw failure
        message = "Запрос входа больше не действует. Повторите вход по отпечатку."
    }
}
