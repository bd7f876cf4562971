/*
 * Passes the token supplier, API client and the caller's own Compose state holders straight to
 * refresh, in the same order.
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState

/**
 * Private to this file; the token is fetched only if refresh invokes the suspend supplier.
 */
private suspend fun refreshInbox(
    token: suspend () -> String,
    key: MutableState<InboxKey?>,
    busy: MutableState<Boolean>,
    api: ApiClient,
    rows: MutableState<List<InboxDocument>>,
    nextOffset: MutableState<Int?>,
    picture: MutableState<InboxImage?>,
    entry: MutableState<InboxDocument?>,
    problem: MutableState<String?>,
    pending: MutableState<InboxMutation?>,
    mode: MutableState<String?>,
    reason: MutableState<String>,
) = refresh(token, key, busy, api, rows, nextOffset, picture, entry, problem, pending, mode, reason)
