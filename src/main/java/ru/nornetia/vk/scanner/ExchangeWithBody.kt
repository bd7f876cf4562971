package ru.nornetia.vk.scanner

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Разбирает строку тела в JSON и выполняет обмен кнопки с этим телом. */
suspend fun exchangeWithBody(
    body: String,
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
    body = JSONObject(body),
    refresh = true
)
