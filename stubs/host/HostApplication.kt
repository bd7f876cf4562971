/*
 * The host's Application under Robolectric (named by src/test/resources/robolectric.properties):
 * before any activity starts, it puts the device stand-ins in place that Robolectric lacks — the
 * Android Keystore (stubs/device/AndroidKeyStoreStandIn.kt) — and sets the fingerprint sensor
 * (stubs/device/FingerprintStandIn.kt) to "can authenticate". The app itself registers nothing.
 */
package stubs.host

import android.app.Application
import stubs.device.AndroidKeyStoreStandIn
import stubs.device.StubFinger

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStandIn.install()
        StubFinger.ready(this)
    }
}
