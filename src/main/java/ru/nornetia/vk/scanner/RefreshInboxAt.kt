/*
 * Passes the token supplier, API client and caller-owned Compose state holders to refresh,
 * together with an explicit offset.
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState

/**
 * offset is the first parameter here but goes to refresh as the trailing argument, after reason.
 */
private suspend fun refreshInboxAt(
    offset: Int,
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
) = refresh(token, key, busy, api, rows, nextOffset, picture, entry, problem, pending, mode, reason, offset)
