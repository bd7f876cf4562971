/*
 * The QA build's hook for the transport. Only a build with BuildConfig.QA_DEMO carries a demo
 * transport; this build has none, so it gives null and MainActivity uses its own UrlTransport.
 */
package ru.nornetia.vk.scanner

import android.content.Context

internal object QaBridge {
    @Suppress("UNUSED_PARAMETER")
    fun transport(context: Context): Transport? = null
}
