/*
 * Stateless Compose screens for the visit list, patient card, consult sheet, note editor, document
 * viewer and the pre-send review of a picked document. Each screen only draws the data it is given
 * and reports taps through callbacks, so the caller owns loading, paging, saving and navigation. A
 * shared `busy` flag disables the action buttons while the caller works, and some screens also
 * make fields read-only. Page indexes are zero-based and are changed only by the caller in
 * response to `onPrev` and `onNext`. The only local state is the pair of confirmation-dialog flags
 * in `PatientCardScreen`, held with `remember`.
 */
package ru.nornetia.vk.scanner

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Lists saved visit summaries and pages through them: when `hasMore` is true the caller loads the
 * next batch on `onMore` and passes the longer `rows` back in. A caller-supplied `ScrollState`
 * keeps the scroll position when the list is recomposed with more rows. The optional `onChief` is
 * passed straight to `ChiefNavigation` next to the back action.
 */
@Composable
fun VisitListScreen(
    rows: List<VisitSummary>,
    busy: Boolean,
    hasMore: Boolean,
    onOpen: (String) -> Unit,
    onMore: () -> Unit,
    onBack: () -> Unit,
    state: ScrollState = rememberScrollState(),
    onChief: (() -> Unit)? = null
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(state)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OrbLabel("ВК")
        Text("Сохранённые приёмы", style = MaterialTheme.typography.headlineSmall)
        ChiefNavigation(onBack, onChief, "Назад")
        // The loading text appears only while the list is empty. Once some rows exist, a later
        // `busy` period shows no progress text here; it only disables the buttons.
        if (rows.isEmpty()) Text(if (busy) "Загружаю…" else "Сохранённых приёмов нет")
        for (row in rows) OrbCard {
            Text(row.name, style = MaterialTheme.typography.titleMedium)
            Text("Дата рождения: ${row.birth}")
            Text(if (row.consultDate.isBlank()) "Дата приёма не указана" else "Приём: ${row.consultDate}")
            Text("Сохранён: ${row.savedAt}")
            if (row.hasDocuments) Text("Есть документы")
            // Only the `patientId` reaches the caller, not the whole summary. The test tag is
            // shared by every row's button, so tests that look it up match one node per visible
            // row.
            OrbGhost(
                "Открыть карточку",
                { onOpen(row.patientId) },
                Modifier.testTag("openPatient"),
                enabled = !busy
            )
        }
        if (hasMore) OrbGhost("Ещё приёмы", onMore, enabled = !busy)
    }
}

/**
 * Shows one patient's card: an optional selected operation, the visits, the notes, the operations
 * and the attached documents. Deleting a note and adding a document each go through a local
 * confirmation dialog before the caller's callback runs. Every other action calls its callback
 * directly.
 */
@Composable
fun PatientCardScreen(
    card: PatientCard,
    notes: List<WorkspaceNote>,
    busy: Boolean,
    onDocument: (PatientDocument) -> Unit,
    onAddNote: () -> Unit,
    onEditNote: (WorkspaceNote) -> Unit,
    onDeleteNote: (WorkspaceNote) -> Unit,
    onDirectDocument: () -> Unit,
    onBack: () -> Unit,
    onConsultSheet: ((PatientVisit) -> Unit)? = null,
    onChief: (() -> Unit)? = null,
    state: ScrollState = rememberScrollState()
) {
    // Holds the note waiting for delete confirmation; null means no dialog. The state uses
    // `remember` rather than `rememberSaveable`, so an open dialog is lost if the activity is
    // recreated.
    var confirmDelete by remember { mutableStateOf<WorkspaceNote?>(null) }
    // True while the add-document confirmation is shown.
    var confirmPatient by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(state)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OrbLabel("Карточка пациентки")
        Text(card.name, style = MaterialTheme.typography.headlineSmall)
        Text("Дата рождения: ${card.birth}")
        Text("Сохранённых приёмов: ${card.visitCount}")
        ChiefNavigation(onBack, onChief, "Назад")
        card.selectedOperation?.let { selectedOperation ->
            OrbCard {
                OrbLabel("Выбранная операция")
                // Blank parts are dropped before joining, so no separator is left dangling. For
                // example, date "A", blank clinic and status "B" give "A · B", and all three blank
                // gives an empty line.
                Text(
                    listOf(
                        selectedOperation.date,
                        selectedOperation.clinic,
                        selectedOperation.status
                    )
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                )
                Text(selectedOperation.operation)
                if (selectedOperation.sheetWarning.isNotBlank()) {
                    OrbBanner(selectedOperation.sheetWarning, OrbTone.WARN)
                }
                // Without a linked visit only an explanatory text appears. With one, the button
                // also needs `onConsultSheet`. The button builds a `PatientVisit` from the
                // operation's `visitId` plus two empty strings, so the callback receives no dates
                // for it.
                if (selectedOperation.visitId == null)
                    Text(
                        "К операции не привязан приём. Листы доступны в истории ниже."
                    )
                else onConsultSheet?.let {
                    OrbPrimary(
                        "Лист этой операции",
                        { it(PatientVisit(selectedOperation.visitId, "", "")) },
                        Modifier.fillMaxWidth(),
                        !busy
                    )
                }
            }
        }
        OrbLabel("Приёмы")
        for (visit in card.visits) OrbCard {
            Text(if (visit.consultDate.isBlank()) "Дата приёма не указана" else "Приём: ${visit.consultDate}")
            Text("Сохранён: ${visit.savedAt}")
            onConsultSheet?.let {
                OrbGhost("Консультативный лист", { it(visit) }, enabled = !busy)
            }
        }
        // `visits` can be a shorter list than the total in `visitCount`. The hint appears only
        // when some visits are left out, and it shows how many are displayed.
        if (card.visitCount > card.visits.size)
            Text("Показаны последние ${card.visits.size} приёмов")

        OrbLabel("Пометки")
        OrbGhost("Добавить пометку", onAddNote, enabled = !busy)
        if (notes.isEmpty()) Text("Пометок нет")
        for (note in notes) OrbCard {
            // Maps the stored label key to display text. Any key other than the first two,
            // including "other" and unknown values, falls into the last branch.
            Text(
                when (note.label) {
                    "organization" -> "Организационное"
                    "reminder" -> "Напомнить"
                    else -> "Другое"
                }
            )
            Text(note.text)
            Text("Сохранено: ${note.savedAt} · версия ${note.version}")
            OrbGhost("Изменить", { onEditNote(note) }, enabled = !busy)
            // Deleting does not call `onDeleteNote` directly; it only stores the note so the
            // confirmation dialog below opens.
            OrbGhost("Удалить", { confirmDelete = note }, enabled = !busy, error = true)
        }

        OrbLabel("Операции")
        if (card.operations.isEmpty()) Text("Операций нет")
        for (op in card.operations) OrbCard {
            Text(listOf(op.date, op.operation).filter { it.isNotBlank() }.joinToString(" · "))
            if (op.status.isNotBlank()) Text(op.status)
        }

        OrbLabel("Документы")
        // Opens a dialog showing the patient's name and birth date so the user can check the
        // target card before `onDirectDocument` starts the scanner.
        OrbPrimary("Добавить документ", { confirmPatient = true }, Modifier.fillMaxWidth(), !busy)
        if (card.documents.isEmpty()) Text("Прикреплённых документов нет")
        for (doc in card.documents) OrbCard {
            Text(doc.name, style = MaterialTheme.typography.titleMedium)
            Text("${doc.kind} · ${doc.size} · ${doc.uploaded}")
            // Unknown or empty `source` values fall to the last branch rather than failing.
            Text(
                when (doc.source) {
                    "patient" -> "Передан пациенткой"
                    "doctor" -> "Добавлен врачом"
                    "app" -> "Сканер"
                    else -> "Источник не указан"
                }
            )
            OrbGhost(
                "Просмотреть",
                { onDocument(doc) },
                Modifier.testTag("openDocument"),
                enabled = !busy
            )
        }
    }
    // The dialogs sit outside the scrolling column, so their placement does not depend on the
    // scroll position.
    confirmDelete?.let { note ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton({
                    // The state is cleared before the callback, so the dialog closes even if
                    // `onDeleteNote` leaves this screen in composition.
                    confirmDelete = null
                    onDeleteNote(note)
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton({ confirmDelete = null }) { Text("Отмена") }
            },
            title = { Text("Удалить пометку?") },
            text = { Text("Удаление будет отправлено на сервер.") }
        )
    }
    if (confirmPatient) AlertDialog(
        onDismissRequest = { confirmPatient = false },
        confirmButton = {
            TextButton({
                confirmPatient = false
                onDirectDocument()
            }) { Text("Открыть сканер") }
        },
        dismissButton = {
            TextButton({ confirmPatient = false }) { Text("Отмена") }
        },
        title = { Text("Добавить документ") },
        text = {
            Text(
                "${card.name}\n" +
                    "Дата рождения: ${card.birth}\n" +
                    "Документ попадёт именно в эту карточку."
            )
        }
    )
}

/**
 * Shows caller-supplied HTML in an embedded `WebView` with network loads, file access, content
 * access, JavaScript and DOM storage all turned off. The HTML is read only inside `factory`, which
 * runs once when the view is created, so a new `html` value on recomposition does not reload the
 * page. `onRelease` stops loading, clears history and destroys the view when it leaves
 * composition.
 */
@Composable
fun ConsultSheetScreen(
    html: String,
    onBack: () -> Unit,
    onChief: (() -> Unit)? = null
) {
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        ChiefNavigation(onBack, onChief, "Назад к карточке")
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.blockNetworkLoads = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.javaScriptEnabled = false
                    settings.domStorageEnabled = false
                    // Links inside the sheet never navigate the view away
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean = true
                    }
                    // With a null base URL and network loads blocked, relative or remote resources
                    // referenced by the sheet are not fetched, so only inline content renders.
                    loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
            onRelease = { view ->
                view.stopLoading()
                view.clearHistory()
                view.destroy()
            }
        )
    }
}

/**
 * Edits one note's text and, for a new note only, its label. When `serverPending` is true the text
 * is read-only, the label choice is hidden, and the save button turns into a retry that calls the
 * same `onSave`.
 */
@Composable
fun WorkspaceNoteEditorScreen(
    text: String,
    label: String,
    isEdit: Boolean,
    busy: Boolean,
    onText: (String) -> Unit,
    onLabel: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
    serverPending: Boolean = false
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OrbLabel("Карточка пациентки")
        Text(
            if (isEdit) "Изменить пометку" else "Новая пометка",
            style = MaterialTheme.typography.headlineSmall
        )
        OrbGhost("Назад", onBack)
        if (serverPending) OrbBanner(
            "Сервер ещё не подтвердил сохранение. Повтор использует " +
                "ту же пометку.",
            OrbTone.WARN
        )
        // The label can be chosen only when creating a note and while nothing is pending or busy.
        // An existing note keeps its label.
        if (!isEdit && !serverPending && !busy)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "organization" to "Организационное",
                    "reminder" to "Напомнить",
                    "other" to "Другое"
                ).forEach { (key, name) -> Row { OrbPill(name, label == key, { onLabel(key) }) } }
            }
        OutlinedTextField(
            value = text,
            onValueChange = { if (it.length <= 2000) onText(it) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = serverPending || busy,
            label = { Text("Текст") },
            minLines = 4
        )
        Text("${text.length}/2000")
        // Saving needs both an idle state and non-blank text, so whitespace-only notes cannot be
        // submitted.
        OrbPrimary(
            if (serverPending) "Повторить сохранение" else "Сохранить",
            onSave,
            Modifier.fillMaxWidth(),
            !busy && text.isNotBlank()
        )
    }
}

/**
 * Generic leave-or-stay dialog. Dismissing it by tapping outside counts as `onCancel`, never as
 * `onDiscard`.
 */
@Composable
fun ConfirmDiscard(
    title: String,
    message: String,
    onCancel: () -> Unit,
    onDiscard: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onDiscard) { Text("Закрыть") } },
        dismissButton = { TextButton(onCancel) { Text("Остаться") } },
        title = { Text(title) },
        text = { Text(message) }
    )
}

/**
 * Views one page of a patient document that the caller has already decoded into `bitmap`. A null
 * bitmap shows no image. Page navigation is enabled only within range: on page 0 of 3 the back
 * arrow is disabled, the label reads "1 из 3", and forward stays enabled because 1 < 3.
 */
@Composable
fun PatientDocumentScreen(
    doc: PatientDocument,
    bitmap: Bitmap?,
    page: Int,
    pageCount: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit,
    onChief: (() -> Unit)? = null
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OrbLabel("Документ")
        Text(doc.name, style = MaterialTheme.typography.titleMedium)
        ChiefNavigation(onBack, onChief, "Назад к карточке")
        bitmap?.let {
            Image(it.asImageBitmap(), "Страница документа", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
        // Single-page documents show no page controls at all.
        if (pageCount > 1) Row {
            OrbGhost("←", onPrev, enabled = page > 0)
            Text("Страница ${page + 1} из $pageCount", Modifier.padding(12.dp))
            OrbGhost("→", onNext, enabled = page + 1 < pageCount)
        }
    }
}

/**
 * Final check before uploading a picked document into a named patient's card, with the same
 * zero-based page controls as the viewer. Every control is also disabled while `busy`. When
 * `noConfirmation` is true a warning appears and the send button is relabelled, but it still calls
 * the same `onSend`.
 */
@Composable
fun PickedReviewScreen(
    patientName: String,
    patientBirth: String,
    bitmap: Bitmap?,
    page: Int,
    pageCount: Int,
    noConfirmation: Boolean,
    busy: Boolean,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OrbLabel("Проверка документа перед отправкой")
        Text(patientName, style = MaterialTheme.typography.titleMedium)
        Text("Дата рождения: $patientBirth")
        bitmap?.let {
            Image(it.asImageBitmap(), "Предпросмотр документа", Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
        if (pageCount > 1) Row {
            OrbGhost("←", onPrev, enabled = !busy && page > 0)
            Text("Страница ${page + 1} из $pageCount", Modifier.padding(12.dp))
            OrbGhost("→", onNext, enabled = !busy && page + 1 < pageCount)
        }
        // The retry path reuses `onSend`; the screen itself does nothing to prevent or detect a
        // duplicate upload.
        if (noConfirmation) OrbBanner("Нет подтверждения от сервера", OrbTone.WARN)
        OrbPrimary(
            if (noConfirmation) "Отправить ещё раз" else "Отправить в эту карточку",
            onSend,
            Modifier.fillMaxWidth(),
            !busy
        )
        // Cancel is disabled while sending, so the user cannot leave mid-upload from this button.
        OrbGhost("Отмена", onBack, Modifier.fillMaxWidth(), !busy)
    }
}
