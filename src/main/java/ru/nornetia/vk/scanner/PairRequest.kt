/*
 * Calls ScannerCore.pair with the scan and label, plus the activity's ord keys, store and
 * transport, for Server.ORD.
 */
package ru.nornetia.vk.scanner

/** Запрос к core: обменять скан на привязку к Ординаторской. */
internal class PairRequest(
    private val scan: QrScan.Pair,
    private val activity: MainActivity,
    private val label: String,
) {
    /**
     * The policy is always queried with false, and the base URL from activity.paired is passed as
     * null when that state is empty.
     */
    suspend operator fun invoke(): Paired =
        ScannerCore.pair(
            scan,
            BuildPolicy.allowLocalTestServer(false),
            activity.ordKeys,
            activity.ordStore,
            label,
            activity.transport,
            Server.ORD,
            activity.paired.value?.baseUrl,
        )

}
