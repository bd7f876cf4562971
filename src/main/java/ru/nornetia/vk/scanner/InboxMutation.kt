/*
 * Pairs an inbox item key with an associated JSON payload.
 */
package ru.nornetia.vk.scanner

import org.json.JSONObject

internal data class InboxMutation(
    val key: InboxKey,
    val data: JSONObject,
)
