/*
 * Picks the next planned or rescheduled operation for a heading and runs a preparation dialog that
 * keeps a three-step checklist for one operation in step with the server. Candidates are ranked by
 * plan order, with a missing order sorting last, then by time and id. The dialog polls the request
 * function every ten seconds with a read action while it is open. It shows the returned marks in
 * the fixed step order and lets the user pick one action, give a reason and, for the medical step,
 * a source. A save sends the shown revision and context and keeps its exact body in pending until
 * the outcome is known, so it can be resent unchanged. preparationRequest matches the
 * PreparationCall type once its transport, base and token are bound.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/**
 * Signature of the call the dialog uses for both periodic reads and saves.
 */
typealias PreparationCall = suspend (CalOp, JSONObject) -> JSONObject

/**
 * The insertion order of linkedMapOf sets both the display order and the prerequisite chain, since
 * a step unlocks only when every key before it is marked.
 */
private val steps = linkedMapOf(
    "received" to "Документы и анализы получены",
    "org" to "Организационная готовность",
    "med" to "Медицинская готовность",
)

/** Next planned or rescheduled operation, ordered by plan order, time and id. */
fun upcomingOperation(rows: List<CalOp>): CalOp? =
    rows.filter { it.status == OpsLogic.PLANNED || it.status == OpsLogic.MOVED }
        .minWithOrNull(
            compareBy<CalOp>({ it.order ?: Int.MAX_VALUE }, { it.time }, { it.opId }),
        )

/**
 * Renders nothing for an empty list; when no row is planned or rescheduled, only the title is
 * shown.
 */
@Composable
fun OperatingDayHeading(rows: List<CalOp>) {
    if (rows.isEmpty()) return
    val next = upcomingOperation(rows)
    Text("Операционный день", color = Orb.glow)
    next?.let {
        // Blank parts are dropped before joining, and an id shorter than eight characters is shown
        // whole.
        Text(
            listOf("Следующая по плану", it.time, it.person, it.clinic, "№ ${it.opId.takeLast(8)}")
                .filter { part -> part.isNotBlank() }
                .joinToString(" · "),
            color = Orb.text,
        )
    }
}

suspend fun preparationRequest(
    transport: Transport,
    base: String,
    token: String,
    op: CalOp,
    payload: JSONObject,
): JSONObject = withContext(Dispatchers.IO) {
    // Reparsing the payload makes a copy, so adding operation_id leaves the caller's object
    // untouched.
    val json = JSONObject(payload.toString()).put("operation_id", op.opId)
    // Trimming trailing slashes keeps a base that ends in '/' from producing a double slash.
    val url = base.trimEnd('/') + "/api/v1/operations/preparation"
    val response = transport.post(
        url,
        mapOf("Authorization" to "Bearer $token"),
        "application/json",
        json.toString().toByteArray(),
    )
    // These statuses raise ApiException with the status, which the dialog treats as lost access.
    if (response.status in listOf(401, 403, 404)) throw ApiException("unavailable", response.status)
    // Bodies with 400 and 409 are parsed like 200 so the dialog can read their error field; any
    // other status becomes an IOException.
    if (response.status !in listOf(200, 400, 409)) throw IOException()
    // A body that is not JSON throws here and reaches the generic Exception branch of exchange.
    JSONObject(String(response.body))
}

@Composable
fun OperatingDayButton(
    op: CalOp,
    request: PreparationCall,
) {
    // Keying on opId resets the dialog state when the button is reused for another operation.
    var open by remember(op.opId) { mutableStateOf(false) }
    OrbGhost("Подготовка · № ${op.opId.takeLast(8)}", { open = true })
    // Returning early removes everything below from composition, so closing cancels polling and
    // in-flight saves, and reopening starts from an empty snapshot.
    if (!open) return

    val scope = rememberCoroutineScope()
    val snapshotState = remember(op.opId) { mutableStateOf<JSONObject?>(null) }
    var snapshot by snapshotState
    // Holds an action code such as "org_on", "med_off" or "done", or blank when nothing is chosen.
    val selectedState = remember(op.opId) { mutableStateOf("") }
    var selected by selectedState
    val reasonState = remember(op.opId) { mutableStateOf("") }
    var reason by reasonState
    val sourceState = remember(op.opId) { mutableStateOf("") }
    var source by sourceState
    // Body of a save whose outcome is not yet confirmed; kept so the same request can be repeated.
    val pendingState = remember(op.opId) { mutableStateOf<String?>(null) }
    var pending by pendingState
    val errorState = remember(op.opId) { mutableStateOf("") }
    var error by errorState
    // Once set, polling stops for the rest of this opening.
    val unavailableState = remember(op.opId) { mutableStateOf(false) }
    var unavailable by unavailableState
    val loadingState = remember(op.opId) { mutableStateOf(false) }
    var loading by loadingState

    // refresh is true for saves and false for periodic reads.
    suspend fun exchange(body: JSONObject, refresh: Boolean) = operatingDayButtonExchange(
        request, op, loadingState, snapshotState, errorState, pendingState, selectedState, reasonState, sourceState, unavailableState,
        body, refresh,
    )

    // The first read runs at once, then every ten seconds; reads pause while a save is
    // unconfirmed, so only the retry resolves it.
    LaunchedEffect(op.opId) {
        while (isActive && !unavailable) {
            if (pending == null) exchange(JSONObject().put("action", "read"), false)
            delay(10_000)
        }
    }

    // Tapping outside closes the dialog only when nothing is loading or pending.
    AlertDialog(
        onDismissRequest = { if (!loading && pending == null) open = false },
        confirmButton = { OrbGhost("К плану", { open = false }, enabled = !loading) },
        title = { Text("Подготовка · № ${op.opId.takeLast(8)}") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 410.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                if (!unavailable) {
                    Text(
                        listOf(op.person, op.date.toString(), op.time, op.clinic)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                    )
                }
                if (error.isNotBlank()) Text(error)
                val current = snapshot
                if (current != null) {
                    val marks = current.getJSONObject("marks")
                    if (current.optBoolean("review_required")) Text(
                        "Документы или расписание изменились. Проверьте подготовку заново.",
                    )
                    steps.forEach { (key, label) ->
                        val mark = marks.optJSONObject(key)
                        Text(
                            if (mark == null) "$label · ожидает подтверждения"
                            else listOf(label, mark.optString("actor"), mark.optString("at"), mark.optString("source"))
                                .filter { it.isNotBlank() }.joinToString(" · "),
                        )
                        // A step can be confirmed only after every earlier step is marked.
                        if (current.optBoolean("can_edit") && selected.isBlank() && pending == null &&
                            (mark != null || steps.keys.takeWhile { it != key }.all { marks.has(it) })
                        ) {
                            // For example, an unmarked "org" step produces "org_on" and a marked
                            // one produces "org_off".
                            OrbGhost(if (mark == null) "Подтвердить" else "Снять отметку", {
                                selected = "${key}_${if (mark == null) "on" else "off"}"
                            })
                        }
                    }
                    // Completion is offered only when the server reports the record as ready.
                    if (current.optBoolean("can_edit") && current.optBoolean("ready") && selected.isBlank() && pending == null) {
                        OrbGhost("Отметить завершение", { selected = "done" })
                    }
                    if (selected.isNotBlank() && pending == null && current.optBoolean("can_edit")) {
                        Text(
                            when (selected) {
                                "done" -> "Завершение операции"
                                else -> {
                                    // For "med_off" this gives the key "med" and the label
                                    // "Снять".
                                    val knownKey = selected.substringBefore('_')
                                    val label = if (selected.endsWith("_on")) "Подтвердить" else "Снять"
                                    "$label · ${steps[knownKey]}"
                                }
                            },
                        )
                        OutlinedTextField(
                            reason,
                            { reason = it.take(250) },
                            label = { Text("Основание") },
                        )
                        // A source is asked for only when confirming the medical step, and the
                        // save button stays disabled until it is filled.
                        if (selected == "med_on") OutlinedTextField(
                            source,
                            { source = it.take(160) },
                            label = { Text("Источник") },
                        )
                        OrbPrimary(
                            "Сохранить отметку",
                            {
                                // The revision and context of the shown snapshot go back with the
                                // change; a "changed" answer is mapped to its message in exchange.
                                // Each click makes a new mutation_id.
                                val body = JSONObject()
                                    .put("action", selected)
                                    .put("reason", reason)
                                    .put("source", if (selected == "med_on") source else "")
                                    .put("revision", current.getInt("revision"))
                                    .put("context", current.getString("context"))
                                    .put("mutation_id", UUID.randomUUID().toString())
                                // Setting pending before launching hides the action buttons and
                                // shows the retry button even if the call is skipped or fails.
                                pending = body.toString()
                                scope.launch { exchange(body, true) }
                            },
                            enabled = !loading && reason.isNotBlank() && (selected != "med_on" || source.isNotBlank()),
                        )
                        OrbGhost("Отмена", { selected = "" }, enabled = !loading)
                    }
                    val history = current.optJSONArray("history")
                    if (history != null && history.length() > 0) Text("История отметок")
                    // Each history entry shows only the fields that are present, in a fixed order.
                    for (i in 0 until (history?.length() ?: 0)) {
                        val item = history!!.getJSONObject(i)
                        Text(
                            listOf("label", "actor", "at", "reason", "source")
                                .map { item.optString(it) }.filter { it.isNotBlank() }.joinToString(" · "),
                        )
                    }
                }
                // A retry sends the stored body unchanged, including its mutation_id and revision.
                pending?.let { body ->
                    OrbGhost(
                        "Повторить запрос",
                        { scope.launch { exchange(JSONObject(body), true) } },
                        enabled = !loading,
                    )
                }
                // Shown while any read or save is running.
                if (loading) Text("Сверяю с ВК…")
            }
        },
    )
}

// refresh is true for saves and false for periodic reads. The loading flag allows one call at
// a time; a save that arrives during a read returns at once, but its pending body stays so the
// retry button appears.
@Suppress("UNCHECKED_CAST")
suspend fun <P : String?, S : String?, R : String?> operatingDayButtonExchange(
    request: PreparationCall,
    op: CalOp,
    busy: MutableState<Boolean>,
    snapshot: MutableState<JSONObject?>,
    problem: MutableState<String>,
    pending: MutableState<P>,
    selected: MutableState<S>,
    reason: MutableState<String>,
    source: MutableState<R>,
    accessLost: MutableState<Boolean>,
    body: JSONObject,
    refresh: Boolean,
) {
    var loading by busy
    var error by problem
    var unavailable by accessLost
    if (loading) return
    loading = true
    try {
        val response = request(op, body)
        if (response.has("error")) {
            // An error keeps the previous snapshot unless the server also sends the current
            // record.
            snapshot.value = response.optJSONObject("current") ?: snapshot.value
            error = when (response.optString("error")) {
                "missing_reason" -> "Укажите основание и источник решения."
                "changed" -> "Запись изменилась. Сверьте актуальные данные."
                "preparation_incomplete" -> "Проверьте предыдущие отметки и дату операции."
                else -> "Изменение не сохранено."
            }
            // A save that got a definite error answer is no longer pending; a failed read
            // leaves pending as it was.
            if (refresh) pending.value = null as P
        } else {
            // A periodic read that shows a different record drops the chosen action but keeps the reason.
            if (!refresh && !selected.value.isNullOrBlank() && snapshot.value?.optInt("revision") != null &&
                (snapshot.value?.optInt("revision") != response.optInt("revision") ||
                    snapshot.value?.optString("context") != response.optString("context"))
            ) {
                // This runs only for reads with an action chosen over an existing snapshot;
                // for example, revision 4 read back as 5 clears the choice.
                selected.value = "" as S
                error = "Запись обновилась. Выберите действие заново. Основание сохранено в форме."
            }
            snapshot.value = response
            if (refresh) {
                // A confirmed save clears the form and the pending body.
                pending.value = null as P
                selected.value = "" as S
                source.value = "" as R
                reason.value = ""
                error = "Сохранено во Врачебном контуре."
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps cancellation from being swallowed by the generic Exception branch
        // below.
        throw e
    } catch (e: ApiException) {
        // Lost access wipes the form and pending body and ends polling through unavailable.
        if (e.status in listOf(401, 403, 404)) {
            unavailable = true
            snapshot.value = null
            pending.value = null as P
            selected.value = "" as S
            source.value = "" as R
            reason.value = ""
            error = "Подготовка недоступна. Проверьте права или обновление ВК."
        } else {
            // Hiding the snapshot keeps stale marks from being acted on; pending is kept so a
            // save can be repeated.
            snapshot.value = null
            error = if (refresh) "Итог сохранения неизвестен. Повторите тот же запрос."
            else "Связь прервана. Отметки скрыты до сверки."
        }
    } catch (e: Exception) {
        // Network and parse failures are handled like a non-access ApiException.
        snapshot.value = null
        error = if (refresh) "Итог сохранения неизвестен. Повторите тот же запрос."
        else "Связь прервана. Отметки скрыты до сверки."
    } finally {
        loading = false
    }
}
