/*
 * Delegates straight to refresh with the same token supplier, API client and caller-owned Compose
 * state holders, in unchanged order.
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState

/**
 * Private, so only this file can call it; refresh decides whether the token supplier is ever
 * invoked.
 */
private suspend fun incomingDocumentsRefresh3611(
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
