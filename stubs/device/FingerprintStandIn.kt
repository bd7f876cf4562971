/*
 * Stand-in for the fingerprint sensor (android.hardware.biometrics.BiometricPrompt, which androidx's
 * BiometricPrompt drives): Robolectric's own shadow drops the CryptoObject, so this shadow keeps each
 * authenticate call with its CryptoObject, executor and callback, and a run or a test gives the finger
 * (StubFinger.give(): success with that same CryptoObject) or refuses it (StubFinger.refuse()).
 * StubFinger.ready(context) sets Robolectric's ShadowBiometricManager to "can authenticate".
 * Registered in src/test/resources/robolectric.properties and by the host's setup, never by the app.
 */
package stubs.device

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@Implements(value = BiometricPrompt::class, minSdk = Build.VERSION_CODES.P)
class ShadowFingerprintPrompt {
    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject?, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        val session = StubFinger.Session(crypto, executor, callback)
        StubFinger.waiting = session
        cancel.setOnCancelListener { if (StubFinger.waiting === session) StubFinger.waiting = null }
    }

    @Implementation
    protected fun authenticate(cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) =
        authenticate(null, cancel, executor, callback)
}

object StubFinger {
    class Session(val crypto: BiometricPrompt.CryptoObject?, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

    @Volatile var waiting: Session? = null

    fun ready(context: Context) = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).run {
        setCanAuthenticate(true)
        setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    }

    private fun take(): Session = waiting?.also { waiting = null } ?: error("no fingerprint prompt is waiting")

    /** The finger is accepted: the prompt succeeds with the CryptoObject it was given. */
    fun give() = take().run {
        executor.execute { callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)) }
    }

    /** The finger is refused: the prompt ends with the user's cancel. */
    fun refuse() = take().run {
        executor.execute { callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "") }
    }
}
