/*
 * Runs the three device flows (pairing, opening an attach session and forgetting) over a
 * KeyHolder, a PairedStore and a Transport supplied by the caller. ServerPolicy turns a scanned
 * host into a base URL, and ApiClient makes each request against that URL. pair has to succeed
 * first, because openAttach and forget both take its Paired result. The baseUrl stored in Paired
 * decides which server every later call goes to.
 */
package ru.nornetia.vk.scanner

/**
 * The core of the integration that needs no Android. The Android shell supplies the
 * pieces the platform owns (the scan, the key store, the transport, storage) and
 * drives this.
 */
object ScannerCore {
    /**
     * Pair: take the server from the QR, refuse the *other* system's QR, mint a key,
     * register its public half, persist. The private key is destroyed if the network or
     * the store fails, so no key is left behind by a half-finished pairing. A
     * wrong-server QR is refused before anything is created.
     */
    fun pair(
        scan: QrScan.Pair,
        allowLocalTest: Boolean,
        keys: KeyHolder,
        store: PairedStore,
        label: String,
        transport: Transport,
        server: Server = Server.CLINIC,
        otherBaseUrl: String? = null,
    ): Paired {
        // The base URL is resolved before anything else so the other-system check can refuse the
        // QR while no key exists yet; the match is an exact string comparison with otherBaseUrl.
        val baseUrl = ServerPolicy.baseUrl(scan.host, allowLocalTest, server)
        if (otherBaseUrl != null && baseUrl == otherBaseUrl) {
            // The code belongs to the other system.
            throw QrException(if (server == Server.ORD) "qr_is_clinic" else "qr_is_ord")
        }
        // Any failure while creating the key becomes key_create_failed, and the original exception
        // is not carried along.
        val publicKey = try {
            keys.createKey()
        } catch (e: Exception) {
            throw ApiException("key_create_failed")
        }
        val grant = try {
            ApiClient(baseUrl, transport).pair(scan.code, publicKey, label)
        } catch (e: Exception) {
            // A failed pairing must not leave a usable key behind.
            keys.deleteKey()
            // The ApiClient exception is rethrown unchanged after the key is deleted, so the
            // caller still sees the server or network error itself.
            throw e
        }
        // A failed save destroys the key like a failed network does.
        val paired = Paired(grant, baseUrl)
        try {
            store.save(paired)
        } catch (e: Exception) {
            keys.deleteKey()
            // A store failure is reported as store_failed rather than rethrown, unlike the network
            // path above.
            throw ApiException("store_failed")
        }
        return paired
    }

    /**
     * Open an attach session: the ticket becomes a grant from the paired clinic.
     * Refused unless the QR named this clinic.
     */
    fun openAttach(
        scan: QrScan.Attach,
        allowLocalTest: Boolean,
        paired: Paired,
        accessToken: String,
        transport: Transport,
    ): AttachInfo {
        // An Ordinator attach is never opened here.
        if (scan.host == Server.ORD.productionHost) throw QrException("attach_not_in_ord")
        // ServerPolicy uses its default server argument here, so the scanned host must resolve to
        // exactly the baseUrl that pairing stored.
        if (ServerPolicy.baseUrl(scan.host, allowLocalTest) != paired.baseUrl) {
            throw QrException("wrong_server") // a ticket is only for the clinic that minted it
        }
        return ApiClient(paired.baseUrl, transport).attachOpen(accessToken, scan.ticket)
    }

    /**
     * Forget this device. With [localOnly] the server is not contacted and only the
     * local state is cleared.
     */
    fun forget(
        paired: Paired,
        accessToken: String?,
        localOnly: Boolean,
        keys: KeyHolder,
        store: PairedStore,
        transport: Transport,
        cache: CalendarCache? = null,
    ) {
        // Both the missing-token throw and a failing server forget happen before the local steps,
        // so in either case the cache, key and store are left untouched.
        if (!localOnly) {
            if (accessToken == null) throw ApiException("token_invalid")
            ApiClient(paired.baseUrl, transport).forget(accessToken)
        }
        // The cached calendar, the key, then the store.
        cache?.wipe()
        // Each step runs only if the one before it did not throw.
        keys.deleteKey()
        store.clear()
    }
}
