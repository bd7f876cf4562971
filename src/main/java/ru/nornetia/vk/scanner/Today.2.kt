/*
 * Composable screens for searching patients and reviewing this session's changes, both reading and
 * writing shared DayBoard state. DirectoryPanel calls find with the trimmed query and offset 0.
 * PersonButton hands a row's id to open. Changes marks an entry seen when tapped and routes it
 * either to access or to plan with a date.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun DirectoryPanel(board: DayBoard, busy: Boolean, find: (String, Int)->Unit, open: (String)->Unit, back: ()->Unit) {
    OrbQuiet("‹ Назад", back)
    Text("Пациентки", style = MaterialTheme.typography.headlineSmall)
    // Input is cut to 100 characters, and editing is blocked while busy.
    OutlinedTextField(board.query, { board.query = it.take(100) }, Modifier.fillMaxWidth(), enabled=!busy, label={Text("Фамилия или номер")}, placeholder={Text("например: Иванова или 10025")}, singleLine=true)
    OrbPrimary("Найти", { find(board.query.trim(), 0) }, Modifier.fillMaxWidth(), enabled=!busy)

    if (board.partial) OrbBanner("Сервер прежней версии. Доступен поиск по загруженным именам и номерам. Для полного поиска требуется обновление ВК.", OrbTone.WARN)
    // Results are shown only while they still match the current query text
    board.result?.takeIf { board.term == board.query.trim() }?.let { page ->
        if (page.rows.isEmpty()) OrbHint("Доступных совпадений нет")
        page.rows.forEach { row -> PersonButton(row, open, busy) }
        // Paging reuses the last searched term, not the edited text, with the count of rows
        // already shown as offset: 20 rows shown gives find(term, 20).
        if (page.more) OrbGhost("Загрузить ещё", { find(board.term, page.rows.size) }, enabled=!busy)
    }
}

@Composable
fun PersonButton(row: PersonRow, open: (String)->Unit, busy: Boolean) =
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(15.dp)).background(Orb.surface2)
        .clickable(enabled=!busy) { open(row.id) }.padding(14.dp)) {
        Text(row.name, fontWeight=FontWeight.Bold)
        // Blank parts are dropped, so an empty birth leaves only "№ " and the first 8 id
        // characters, with no separator.
        val sub = listOf(row.birth, "№ " + row.id.take(8)).filter { it.isNotBlank() }.joinToString(" · ")
        OrbHint(sub)
    }

@Composable
fun Changes(board: DayBoard, plan: (LocalDate)->Unit, access: ()->Unit, back: ()->Unit) {
    OrbQuiet("‹ Назад", back)
    Text("Изменения", style = MaterialTheme.typography.headlineSmall)
    if (board.changes.isEmpty()) OrbHint("Новых изменений в этом сеансе нет")
    board.changes.forEach { entry ->
        val unread = entry !in board.seen
        OrbGhost((if (unread) "● " else "") + entry, {
            board.seen = board.seen + entry
            // Entries starting with "Права" go to access. Others open plan at their noticeDates
            // date, or today when none is recorded.
            if (entry.startsWith("Права")) access() else plan(board.noticeDates[entry] ?: CalendarLogic.today())
        }, Modifier.fillMaxWidth())
    }
    // Replaces seen with exactly the current changes.
    if (board.changes.isNotEmpty()) OrbQuiet("Отметить все прочитанными", { board.seen = board.changes.toSet() })
}
