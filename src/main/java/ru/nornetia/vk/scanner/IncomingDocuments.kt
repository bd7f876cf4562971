/*
 * The chief's inbox of incoming patient documents: a paged list with filters, an opened document
 * with its pages, a status change with a reason (kept as a pending mutation until the server has
 * it, so a failed change is sent again by the next refresh), and the two ways on: create a visit
 * for the document's patient, or plan a duty on its operation day.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Status changes the chief can make, with their labels. */
private val inboxModes = listOf("checked" to "Проверено", "review" to "На проверку", "decision" to "Нужно решение")

/**
 * Sends a pending status change first, then loads the inbox page at [offset] (0 starts the list
 * again, more appends) and refreshes the opened entry from it. Errors become [problem].
 */
internal suspend fun refresh(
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
    offset: Int = 0,
) {
    // busy is set before the try so the finally clears it on every exit, cancellation included;
    // the old error is cleared so it does not outlive a retry.
    busy.value = true
    problem.value = null
    try {
        // The token is fetched once and used both for the pending change and for the page load.
        val authenticated = token()
        // The change goes out before the page is read, so the page already shows it. If
        // savedInboxChange throws, pending stays set and the next refresh sends the same JSON
        // again, with the same mutation_id.
        pending.value?.let { change ->
            val saved = withContext(Dispatchers.IO) { savedInboxChange(api, authenticated, change) }
            // Mode and reason are cleared only after the server took the change, so a failed save
            // keeps what the chief typed.
            pending.value = null
            mode.value = null
            reason.value = ""
            // The reply replaces the opened entry only if that document is still open; a change
            // for a document closed meanwhile leaves the view alone.
            if (key.value == saved.key) entry.value = saved
        }
        val page = withContext(Dispatchers.IO) { api.inbox(authenticated, offset) }
        // Offset 0 starts the list over. Any other offset appends: with 20 rows shown, reload(20)
        // adds the next page after them.
        rows.value = if (offset == 0) page.items else rows.value + page.items
        // A null nextOffset hides the "Загрузить ещё" button.
        nextOffset.value = page.nextOffset
        // The open document is refreshed only if it is on this page; otherwise it keeps its older
        // copy.
        key.value?.let { opened ->
            page.items.firstOrNull { it.key == opened }?.let { entry.value = it }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops instead of showing an error
        // banner.
        throw e
    } catch (e: Exception) {
        problem.value = Messages.forException(e, Server.CLINIC)
        // A document the chief may no longer open is closed.
        if (e is ApiException && e.code == "forbidden_role") {
            // The bitmap is recycled before its reference is dropped, so its pixel memory is freed
            // now.
            picture.value?.bitmap?.recycle()
            picture.value = null; entry.value = null; key.value = null
        }
    } finally {
        busy.value = false
    }
}

@Composable
internal fun IncomingDocuments(
    chiefName: String,
    token: suspend () -> String,
    client: ApiClient,
    back: () -> Unit,
    onCreateVisit: (String) -> Unit,
    onPlanDuty: (LocalDate) -> Unit,
) {
    // cacheDir is read during composition and handed to openInboxPage, which needs a non-null one.
    val cacheDir = LocalContext.current.cacheDir
    val scope = rememberCoroutineScope()
    // All the screen state lives in remember holders; it is passed to refresh as MutableState so
    // that refresh can write it.
    val key = remember { mutableStateOf<InboxKey?>(null) }
    val busy = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<InboxDocument>>(emptyList()) }
    val nextOffset = remember { mutableStateOf<Int?>(null) }
    val picture = remember { mutableStateOf<InboxImage?>(null) }
    val entry = remember { mutableStateOf<InboxDocument?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    val pending = remember { mutableStateOf<InboxMutation?>(null) }
    val mode = remember { mutableStateOf<String?>(null) }
    val reason = remember { mutableStateOf("") }
    // The filter is applied only to rows already loaded; changing it sends no request.
    val filter = remember { mutableStateOf(InboxFilter.NEW) }
    // Every reload runs in the composition's scope, so leaving the screen cancels a refresh in
    // flight.
    fun reload(offset: Int = 0) = scope.launch {
        refresh(token, key, busy, client, rows, nextOffset, picture, entry, problem, pending, mode, reason, offset)
    }
    // close keeps pending and rows, so a change not yet on the server is still sent by the next
    // refresh.
    fun close() {
        picture.value?.bitmap?.recycle()
        picture.value = null; entry.value = null; key.value = null
        mode.value = null; reason.value = ""
    }
    // Opens page index of item. On success the metadata from openInboxPage replaces the entry; on
    // failure only the error is set.
    fun show(item: InboxDocument, index: Int) = scope.launch {
        busy.value = true
        problem.value = null
        try {
            val (bitmap, pages, fresh) = withContext(Dispatchers.IO) {
                openInboxPage(client, token(), item, cacheDir, index)
            }
            // The old bitmap is recycled only after the new page has arrived, so a failed page
            // turn leaves the previous page on screen.
            picture.value?.bitmap?.recycle()
            picture.value = InboxImage(bitmap, index, pages)
            entry.value = fresh
            key.value = fresh.key
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem.value = Messages.forException(e, Server.CLINIC)
        } finally {
            busy.value = false
        }
    }
    // The keyed-on-Unit effect loads the first page once, when the screen enters composition.
    LaunchedEffect(Unit) { reload() }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // close runs before back so the page bitmap is recycled on the way out.
        OrbQuiet("‹ Назад", { close(); back() })
        Text("Входящие документы", style = MaterialTheme.typography.headlineSmall)
        OrbHint(chiefName)
        problem.value?.let { OrbBanner(it, OrbTone.ERR) }
        // No opened entry means the list view; otherwise the document view.
        val opened = entry.value
        if (opened == null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InboxFilter.entries.forEach { f ->
                    OrbPill(f.label, selected = filter.value == f, onClick = { filter.value = f })
                }
            }
            // Only loaded rows for which the chosen filter's includes returns true are shown.
            val shown = rows.value.filter { filter.value.includes(it) }
            // The empty hint waits until loading ends, so it does not flash while the first page
            // is loading.
            if (shown.isEmpty() && !busy.value) OrbHint("Документов нет")
            shown.forEach { doc ->
                OrbGhost(
                    "${doc.title} · ${doc.name} · ${doc.stateLabel}",
                    { show(doc, 0) },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value && doc.canOpen,
                )
            }
            nextOffset.value?.let { more ->
                OrbGhost("Загрузить ещё", { reload(more) }, Modifier.fillMaxWidth(), enabled = !busy.value)
            }
            OrbQuiet("Обновить", { reload() }, enabled = !busy.value)
        } else {
            Text(opened.title, style = MaterialTheme.typography.titleLarge)
            Text("${opened.name} · ${opened.stateLabel}")
            picture.value?.let { page ->
                Image(page.bitmap.asImageBitmap(), opened.title, Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Page turns reload through show. With 3 pages: index 0 disables ‹, index 2
                    // shows "3 / 3" and disables ›.
                    OrbGhost("‹", { show(opened, page.index - 1) }, Modifier.weight(1f), enabled = !busy.value && page.index > 0)
                    Text("${page.index + 1} / ${page.pages}")
                    OrbGhost("›", { show(opened, page.index + 1) }, Modifier.weight(1f), enabled = !busy.value && page.index + 1 < page.pages)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                inboxModes.forEach { (value, label) ->
                    OrbPill(label, selected = mode.value == value, onClick = { mode.value = value })
                }
            }
            // The reason is cut to 500 characters as it is typed.
            OutlinedTextField(
                reason.value, { reason.value = it.take(500) }, Modifier.fillMaxWidth(),
                enabled = !busy.value, label = { Text("Причина") },
            )
            OrbPrimary(
                "Сохранить",
                {
                    // Without a chosen mode Save does nothing; the button is disabled in that case
                    // too.
                    val chosen = mode.value ?: return@OrbPrimary
                    // The change is not sent here: it is stored as pending with the opened
                    // revision and a fresh mutation_id. A second press of Save before it is sent
                    // replaces it, with a new id.
                    pending.value = InboxMutation(
                        opened.key,
                        JSONObject()
                            .put("mode", chosen)
                            .put("reason", reason.value.trim())
                            .put("revision", opened.revision)
                            .put("mutation_id", UUID.randomUUID().toString()),
                    )
                    // A reload from offset 0 sends the pending change first and then rereads the
                    // list from the start.
                    reload()
                },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && mode.value != null,
            )
            // A blank patient hides the create-visit action; a null operationDay below hides the
            // duty action.
            if (opened.patient.isNotBlank()) {
                OrbGhost("Создать приём", { onCreateVisit(opened.patient) }, Modifier.fillMaxWidth(), enabled = !busy.value)
            }
            opened.operationDay?.let { day ->
                OrbGhost("Запланировать дежурство", { onPlanDuty(day) }, Modifier.fillMaxWidth(), enabled = !busy.value)
            }
            OrbQuiet("‹ К списку", { close() })
        }
    }
}
