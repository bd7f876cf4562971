/*
 * Holds the observable state of one session's screens. schedule turns JSON rows into display texts
 * and posts each one as a notice, with an optional date. accept replaces today's operations and
 * posts a notice when an already loaded plan changes. notice keeps a deduplicated feed, newest
 * first. clear returns every field to its starting value.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray

class DayBoard {
    var displayName by mutableStateOf("")
    var pane by mutableStateOf(Pane.TODAY)
    var day by mutableStateOf(CalendarLogic.today())
    var ops by mutableStateOf<List<CalOp>?>(null)
    var tasks by mutableStateOf<Int?>(null)
    var checked by mutableStateOf<Instant?>(null)
    var issue by mutableStateOf("")
    var ordChecked by mutableStateOf<Instant?>(null)
    var ordFailed by mutableStateOf(false)

    /**
     * Plain map, not snapshot state, keyed by the full notice label as schedule builds it; clear
     * empties it.
     */
    val noticeDates = mutableMapOf<String, LocalDate>()
    var changes by mutableStateOf<List<String>>(emptyList())
    var seen by mutableStateOf<Set<String>>(emptySet())

    /** Нормализует строки расписания в текст и дату уведомления. */
    fun schedule(items: JSONArray): List<String> =
        (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // Only positive orders show, e.g. 5 becomes "№ 5"; a missing or zero order gives an
            // empty string, which the filter below drops.
            val order = item.optInt("order").takeIf { it > 0 }?.let { "№ $it" }.orEmpty()
            val text = listOf(
                item.optString("received"),
                item.optString("date"),
                item.optString("time"),
                item.optString("clinic"),
                order
            ).filter(String::isNotBlank).joinToString(" · ")
            // A missing or unparseable day gives null, so no date is stored, but the row still
            // becomes a notice. Notices are posted in reverse so that the first row ends up on top
            // of the feed.
            val date = runCatching { LocalDate.parse(item.optString("day")) }.getOrNull()
            if (date != null) noticeDates["Расписание · $text"] = date
            text
        }.also { texts -> texts.asReversed().forEach { text -> notice("Расписание · $text") } }

    var latest by mutableStateOf<List<PersonRow>>(emptyList())
    var result by mutableStateOf<DirectoryPage?>(null)
    var query by mutableStateOf("")
    var term by mutableStateOf("")
    var partial by mutableStateOf(false)
    var listScroll = ScrollState(0)
    var cardScroll = ScrollState(0)
    var homeScroll = ScrollState(0)

    var docs by mutableStateOf(false)
    var selected by mutableStateOf(CalendarLogic.today())
    var clinic by mutableStateOf("")

    /** Ставит карточку первой в список последних, не более 10 записей. */
    fun record(c: PatientCard) {
        // Removes any earlier row with the same id before prepending, so reopening a card moves it
        // to the front instead of duplicating it.
        latest = (listOf(PersonRow(c.id, c.name, c.birth)) + latest.filterNot { it.id == c.id })
            .take(10)
    }

    /** Оставляет из окна только неотменённые операции на сегодня. */
    fun accept(w: CalWindow) {
        val today = CalendarLogic.today()
        val fresh = w.ops.filter { it.date == today && !it.cancelled }
        // No notice on the first load (ops null) or when the day has rolled over; only a changed
        // list for the same day counts.
        if (day == today && ops != null && fresh != ops) notice("План на сегодня изменился · ${clock()}")
        day = today
        ops = fresh
        // Falls back to the current time when the window carries no generation time.
        checked = w.generated ?: Instant.now()
        issue = ""
    }

    /** Добавляет запись в ленту уведомлений. */
    fun notice(label: String) {
        // A repeated label moves to the front rather than appearing twice; the feed is capped at
        // 20.
        changes = (listOf(label) + changes.filterNot { it == label }).take(20)
    }

    /** Сбрасывает состояние прежней сессии. */
    fun clear() {
        ordChecked = null
        ordFailed = false
        displayName = ""
        ops = null
        tasks = null
        checked = null
        result = null
        query = ""
        term = ""
        noticeDates.clear()
        partial = false
        latest = emptyList()
        changes = emptyList()
        seen = emptySet()
        issue = ""
        docs = false
        pane = Pane.TODAY
        clinic = ""
        selected = CalendarLogic.today()
        // Fresh scroll states start at position 0 for the next session.
        listScroll = ScrollState(0)
        cardScroll = ScrollState(0)
        homeScroll = ScrollState(0)
    }
}
