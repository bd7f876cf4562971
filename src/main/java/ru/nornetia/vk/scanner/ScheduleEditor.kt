/*
 * Sends schedule-change requests for an operation to a server and drives a dialog that edits a
 * ScheduleDraft through inspect, review and send steps. scheduleRequest does the HTTP POST on the
 * IO dispatcher and sorts the reply into an access error, an I/O failure or a JSON body for the
 * caller to read; ScheduleEditor reaches it only through its send lambda. The draft d holds all
 * the shared state (running, pending, current, review, warning, error), and every button and field
 * reads and writes it. On first show the dialog inspects VK's current state; the confirm button
 * then either rebases onto that state, opens review or sends, or inspects again if that failed.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * STRICT resolving rejects impossible dates such as 31.02.2024, and "uuuu" is the proleptic year,
 * which STRICT resolves without an era field.
 */
internal val fmt = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)
internal val clinics = mapOf(
    "guta" to "ГУТА",
    "medicina" to "АО «Медицина»",
    "semeynaya_tula" to "Семейная",
    "lyadov" to "Лядова",
)

/**
 * Runs on Dispatchers.IO, so callers can use it from the UI coroutine scope.
 */
internal suspend fun scheduleRequest(
    transport: Transport,
    base: String,
    token: String,
    request: JSONObject,
): JSONObject = withContext(Dispatchers.IO) {
    // trimEnd removes every trailing slash from base, so a base ending in "/" or "//" still yields
    // one slash before "api".
    val response = transport.post(
        base.trimEnd('/') + "/api/v1/operations/schedule",
        mapOf("Authorization" to "Bearer $token"),
        "application/json",
        request.toString().toByteArray(),
    )
    // These statuses become ApiException("unavailable"), which the editor turns into denied()
    // instead of an error message.
    if (response.status in listOf(401, 403, 404)) throw ApiException("unavailable", response.status)
    // The body is parsed before the status check, so a non-JSON body fails here with a JSON
    // exception even for an unexpected status.
    val out = JSONObject(String(response.body))
    // 400 and 409 bodies are returned like 200, because their JSON carries warnings or problems
    // that execute shows to the user.
    if (response.status !in listOf(200, 400, 409)) throw IOException()
    out
}

@Composable
fun ScheduleEditor(
    d: ScheduleDraft,
    send: suspend (JSONObject) -> JSONObject,
    close: () -> Unit,
    saved: (LocalDate) -> Unit,
    denied: () -> Unit,
) {
    // Tied to this composable, so launched sends and scrolls are cancelled when the dialog leaves
    // the composition.
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    // inspectOnly asks for the current state in VK without sending the edited schedule
    suspend fun execute(inspectOnly: Boolean) {
        // The running flag guards against a second call while one is in flight, for example a
        // double tap on confirm.
        if (d.running) return
        d.running = true
        d.error = ""
        try {
            val r = send(if (inspectOnly) JSONObject().put("mode", "inspect").put("operation_id", d.op.opId) else d.payload())
            // Branches are tried in order, so a reply with both "saved" and "current" counts as
            // saved.
            when {
                // LocalDate.parse expects ISO form, for example "2024-05-17", not the dd.MM.uuuu
                // form of the field.
                r.optBoolean("saved") -> saved(LocalDate.parse(r.getString("day")))
                r.has("current") -> {
                    d.inspect(r.getJSONObject("current"))
                    d.pending = null
                    d.warning = ""
                    d.review = false
                }

                r.optString("error") == "plan_confirm" -> {
                    // JSONArray.join quotes each string, so ["a","b"] becomes "a" and "b" on two
                    // lines; replace strips those quotes, and any quotes inside the texts too.
                    d.warning = r.getJSONArray("warnings").join("\n").replace("\"", "")
                    d.pending = null
                }

                r.has("problems") -> {
                    d.error = r.getJSONArray("problems").join("\n").replace("\"", "")
                    d.pending = null
                    d.review = false
                    d.warning = ""
                }

                else -> throw IOException()
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not reported to the user as a failed request.
            throw e
        } catch (e: Exception) {
            if (e is ApiException && e.code == "unavailable") {
                denied()
            } else {
                // A failed send leaves the outcome unknown, so the message promises a fresh check
                // rather than a resend.
                d.error =
                    if (inspectOnly) "ВК не ответил. Расписание не отправлено." else "Результат неизвестен. Проверим ту же запись без повторного изменения."
            }
        } finally {
            d.running = false
        }
        // Scrolls to the top so the new error, warning or comparison is in view; skipped when the
        // call is cancelled.
        scroll.scrollTo(0)
    }

    // Keyed on d, so a new draft object triggers its own automatic inspect unless it is already
    // checked or has a pending result.
    LaunchedEffect(d) { if (!d.checked && d.pending == null) execute(true) }
    val proposal = d.proposal
    // Fields and side buttons are locked while a request runs or a result is pending.
    val editable = !d.running && d.pending == null
    AlertDialog(
        onDismissRequest = { if (!d.running && d.pending == null) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (d.current != null) {
                        d.rebase()
                    } else if (d.checked && !d.review) {
                        d.review = true
                        scope.launch { scroll.animateScrollTo(0) }
                    } else {
                        // Until the first look at VK has succeeded, confirm repeats it instead of
                        // sending the change.
                        scope.launch { execute(!d.checked) }
                    }
                },
                enabled = !d.running && (!d.checked || d.current != null || (proposal.valid && d.reason.isNotBlank() && proposal != d.base)),
            ) { Text("") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !d.running) { Text("") } },
        title = { Text(d.op.person.ifBlank { "Изменить расписание" }) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (d.running) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (d.error.isNotEmpty()) Text(d.error, color = MaterialTheme.colorScheme.error)
                // The comparison shows base, VK's current state and the user's version with its
                // reason, each with its revision.
                if (d.current != null || d.review) {
                    Text("Было · версия ${d.base.revision}\n${d.base.summary()}")
                    d.current?.let {
                        Text("Сейчас в ВК · версия ${it.revision}\n${it.summary()}")
                    }
                    Text("Ваш вариант\n${proposal.summary()}\n${d.reason}")
                    if (d.warning.isNotEmpty()) Text(
                        d.warning,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Edit fields appear only outside review and when no VK state or pending result is
                // shown.
                if (!d.review && d.pending == null && d.current == null) {
                    OutlinedTextField(
                        value = proposal.date,
                        onValueChange = { d.edit(proposal.copy(date = it.take(10))) },
                        enabled = editable,
                        label = { Text("") },
                    )
                    OutlinedTextField(
                        value = proposal.time,
                        onValueChange = { d.edit(proposal.copy(time = it.take(5))) },
                        enabled = editable,
                        label = { Text("") },
                    )
                    Box(contentAlignment = Alignment.TopStart) {
                        TextButton(onClick = { menu = true }, enabled = editable) { Text(proposal.order) }
                        DropdownMenu(menu, { menu = false }) {}
                    }
                    OutlinedTextField(
                        value = proposal.order,
                        onValueChange = { d.edit(proposal.copy(order = it.filter { c -> c.isDigit() }.take(4))) },
                        enabled = editable,
                        label = { Text("") },
                    )
                    OutlinedTextField(
                        value = d.reason,
                        onValueChange = { d.edit(proposal); d.reason = it.take(300) },
                        enabled = editable,
                        label = { Text("") },
                    )
                }
                if (d.current != null && editable) TextButton(onClick = {
                    val current = d.current
                    if (current != null) {
                        // Adopts VK's current version as the proposal and clears the reason before
                        // rebasing, so a new reason must be entered.
                        d.proposal = current
                        d.reason = ""
                        d.rebase()
                        d.review = false
                    }
                }) { Text("") }
                // Reuses the same d.edit call the fields make, with the unchanged proposal.
                if (d.review && editable) TextButton(onClick = { d.edit(proposal) }) { Text("") }
                // The history toggle is shown only when d.history has visible text.
                if (d.history.isNotBlank()) {
                    TextButton(onClick = { showHistory = !showHistory }) { Text("") }
                    if (showHistory) Text(d.history)
                }
            }
        },
    )
}
