/*
 * Routes a scanned QR payload by the scan kind the user chose: pairing registers this device with
 * the clinic server and clears cached state, while attach opens a session using the paired link
 * and its access token. Network calls run on the IO dispatcher, and a mismatched payload or a
 * missing pairing throws.
 */
package ru.nornetia.vk.scanner

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Apply a decoded QR payload for the scan the user started.
 *  - PAIR: pair THIS phone with VK (CLINIC server), then return to the home screen.
 *  - PAIR_ORD: nothing is done here.
 *  - ATTACH: open the session and show the sign screen. */
internal suspend fun MainActivity.handleQr(text: String, kind: ScanKind) {
    val parsed = QrPayload.parse(text)
    when (kind) {
        ScanKind.PAIR -> {
            val scan = parsed  // a session QR typed as pairing fails here
                as? QrScan.Pair ?: throw QrException("qr_expected_pair")
            // The model name falls back to "phone" and is cut to 30 characters before it is sent
            // as the device name.
            val name = (Build.MODEL ?: "phone").take(30)
            val clinic = withContext(Dispatchers.IO) {
                ScannerCore.pair(
                    scan, BuildPolicy.allowLocalTestServer(false), keys, store, name,
                    transport, Server.CLINIC, ordPaired.value?.baseUrl,
                )
            }
            // Cached operations and the VK connection are cleared before returning home, so
            // nothing from an earlier pairing stays visible.
            withContext(Dispatchers.IO) { opsCache.wipe() }
            opsView.value = null
            paired.value = clinic
            vkConnection.value = null
            screen.value = Screen.Home
            ok("Телефон привязан к ВК. В «Мои устройства» на сайте он теперь виден.")
        }
        ScanKind.PAIR_ORD -> return
        ScanKind.ATTACH -> {
            val scan = parsed as? QrScan.Attach ?: throw QrException("qr_expected_attach")
            val link = paired.value ?: throw ApiException("device_unknown")
            val token = accessToken(link)
            val info = withContext(Dispatchers.IO) {
                ScannerCore.openAttach(scan, BuildPolicy.allowLocalTestServer(false), link, token, transport)
            }
            sentCount.intValue = 0
            screen.value = Screen.InSession(info.attachId, info.checkCode)
        }
    }
}
