package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Выполняет обмен кнопки с готовым JSON-телом; тело должно быть задано. */
suspend fun exchangeWithPayload(
    payload: JSONObject?,
    request: suspend (
        CalOp,
        JSONObject,
    ) -> JSONObject,
    op: CalOp,
    busy: MutableState<Boolean>,
    snapshot: MutableState<JSONObject?>,
    problem: MutableState<String>,
    pending: MutableState<String>,
    selected: MutableState<String?>,
    reason: MutableState<String>,
    source: MutableState<String?>,
    accessLost: MutableState<Boolean>,
) = operatingDayButtonExchange(
    request = request,
    op = op,
    busy = busy,
    snapshot = snapshot,
    problem = problem,
    pending = pending,
    selected = selected,
    reason = reason,
    source = source,
    accessLost = accessLost,
    body = payload!!,
    refresh = true
)
