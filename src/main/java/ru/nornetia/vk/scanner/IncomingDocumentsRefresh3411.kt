/*
 * Forwards the token supplier, API client and every inbox state holder unchanged to refresh, so
 * refresh acts on the caller's MutableState objects.
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState

/**
 * Visible only inside this file; token stays a lazy suspend supplier until refresh calls it.
 */
private suspend fun incomingDocumentsRefresh3411(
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
