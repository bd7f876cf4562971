/*
 * Picks the next scheduled operation against the Moscow clock, reads permission lists out of JSON,
 * and draws a table comparing two permission sets. clock() supplies the "now" string that
 * upcoming() compares against. rights() returns null for a missing list, and AccessPanel shows
 * that null as "?" rather than as refused.
 */
package ru.nornetia.vk.scanner

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Zero-padded HH:mm, so plain string comparison with CalOp.time follows clock order.
 */
fun clock(): String = LocalTime.now(CalendarLogic.MSK).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Returns the earliest non-cancelled operation at or after now, or null when nothing fits.
 */
fun upcoming(rows: List<CalOp>, now: String): CalOp? {
    val live = rows.filter { !it.cancelled }
    // Only strict 00:00–23:59 times qualify, so "9:30" is skipped. Ties on time go to the lower
    // order, with a null order last: at now "09:30", rows 09:30/order 2, 09:30/null and 10:00 give
    // 09:30/order 2.
    val timed = live
        .filter { it.time.matches(Regex("""(?:[01]\d|2[0-3]):[0-5]\d""")) && it.time >= now }
        .sortedWith(compareBy<CalOp> { it.time }.thenBy { it.order ?: Int.MAX_VALUE })
    // With no timed operation still ahead, fall back to the first live one without a time.
    return timed.firstOrNull() ?: live.firstOrNull { it.time.isBlank() }
}

/**
 * Null means the key is absent or not an array, which keeps "no data" distinct from an empty set.
 */
fun JSONObject.rights(key: String): Set<String>? {
    val array = optJSONArray(key) ?: return null
    return (0 until array.length()).map { array.getString(it) }.toSet()
}

@Composable
fun AccessPanel(user: String, allowed: Set<String>, vkAllowed: Set<String>?, scope: String, back: () -> Unit) {
    OrbQuiet("‹ Назад", back)
    Text("Мой доступ", style = MaterialTheme.typography.headlineSmall)
    Text(user)
    OrbHint(scope)
    if (vkAllowed == null) {
        OrbBanner(
            "ВК пока не передаёт права веб-версии. Знак ? означает, что сведений нет.",
            OrbTone.INFO,
        )
    }
    Text("${accessTitles.size} действий · права назначает начальник")
    // The header row repeats before actions 0, 5, 10 and so on, keeping the column titles close on
    // long lists.
    accessTitles.entries.forEachIndexed { i, (key, label) ->
        if (i % 5 == 0) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Действие", color = Orb.textMut, modifier = Modifier.weight(1f))
                Text("ВК", color = Orb.glow, modifier = Modifier.width(46.dp))
                Text("Android", color = Orb.glow, modifier = Modifier.width(84.dp))
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, modifier = Modifier.weight(1f).padding(end = 8.dp))
            // Index 0 is the VK set and index 1 the Android set, so the widths must match the
            // header's 46 and 84 dp.
            listOf(vkAllowed, allowed).forEachIndexed { column, set ->
                val given = set?.contains(key)
                Text(
                    when (given) { true -> "✓"; false -> "—"; null -> "?" },
                    modifier = Modifier.width(if (column == 0) 46.dp else 84.dp).semantics(mergeDescendants = false) {
                        contentDescription = (if (column == 0) "ВК" else "Android") + when (given) { true -> " разрешено"; false -> " закрыто"; null -> " нет сведений" }
                    },
                    color = if (given == true) Orb.glow else Orb.textMut,
                )
            }
        }
        HorizontalDivider(color = Orb.line)
    }
    OrbQuiet("‹ Назад", back)
}

/*
 * Composable screens for searching patients and reviewing this session's changes, both reading and
 * writing shared DayBoard state. DirectoryPanel calls find with the trimmed query and offset 0.
 * PersonButton hands a row's id to open. Changes marks an entry seen when tapped and routes it
 * either to access or to plan with a date.
 */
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

/*
 * Draws a fan of gradient curves, builds a copyable support block from a short random id, a
 * timestamp and the caller's state, and lays out two slots as a row or a column depending on font
 * scale.
 */
@Composable
private fun Lines() {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // All 49 curves share one start point; p runs from 0 to 1 in steps of 1/48, so i=24 gives
        // p=0.5 and an end point at 0.24 of the height, just past the right edge.
        repeat(49) { i ->
            val p = i/48f; val path = Path()
            path.moveTo(w*.33f, h*.74f)
            path.cubicTo(w*.59f, h*(.45f + .55f*p), w*.71f, h*(.88f - .97f*p), w*1.07f, h*(.02f + .44f*p))
            // The gradient runs from transparent at 35% of the width to the glow colour at the
            // right edge, and the stroke width is converted from dp so it keeps the same physical
            // thickness at any density.
            drawPath(path, Brush.horizontalGradient(listOf(Color.Transparent, Orb.glow.copy(alpha=.49f)), startX=w*.35f, endX=w), style = Stroke(.64f.dp.toPx()))
        }
    }
}

@Composable
fun Diagnostics(state: String, back: () -> Unit) {
    OrbQuiet("‹ Назад", back)
    Text("Для поддержки", style = MaterialTheme.typography.titleLarge)
    // remember keeps the id and the time fixed across recompositions, so the copied text matches
    // what is shown; the id is the first eight characters of a random UUID.
    val id = remember { UUID.randomUUID().toString().take(8) }
    val time = remember { LocalDateTime.now(CalendarLogic.MSK).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) }
    SelectionContainer { Text("Мир врача 0.1.15-защищённый\n$time МСК\nMV-$id\n$state\nAndroid API ${Build.VERSION.SDK_INT}") }
    OrbHint("В этом блоке нет имён, содержимого карточек и ключей. Выделите текст для копирования.")
    MirUpdateNotice()
}

// Stacks the two slots vertically at large font scales, otherwise places them side by side.
@Composable
private fun Fluid(first: @Composable (Modifier)->Unit, second: @Composable (Modifier)->Unit) {
    if (LocalDensity.current.fontScale > 1.18f) Column(verticalArrangement=Arrangement.spacedBy(8.dp)){first(Modifier.fillMaxWidth());second(Modifier.fillMaxWidth())}
    else Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top){first(Modifier.weight(1f));second(Modifier.weight(1f))}
}

/*
 * Defines a private composable for the Today screen that draws a rounded, tappable tile pairing an
 * icon with a value and its caption.
 */
// Clickable tile: an icon next to a bold value with a hint caption below it.
@Composable
private fun Count(title: String, value: String, icon: OrbIconKind, onClick: () -> Unit, modifier: Modifier) {
    // Order matters here: the caller's modifier applies first, clipping comes before background so
    // the fill takes the rounded corners, and clickable precedes padding so the whole tile,
    // padding included, responds to taps.
    Row(
        modifier = modifier.clip(RoundedCornerShape(16.dp)).background(Orb.surface2).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The icon keeps a fixed 28dp size whatever the text lengths.
        OrbIcon(icon, Modifier.size(28.dp))
        Column {
            Text(value, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            // The title argument is shown as the caption, so callers pass the label here and the
            // number as value.
            OrbHint(title)
        }
    }
}

/*
 * Renders the doctor's "Today" screen from a DayBoard: a header with the user and quick actions, a
 * card with the nearest operation or the reason there is none, count tiles, the first unseen
 * change and recent patients. Navigation and loading go through the passed-in callbacks, while the
 * change list and the clearing of recent patients write board.pane and board.latest directly. A ticking
 * clock state drives freshness checks, so stale data hides the next operation and shows dashes in
 * the counts. The active, full, compact and busy flags decide which blocks appear and whether
 * buttons are enabled.
 */
/**
 * Nullable callbacks switch content: without jobs the second tile becomes "Мой доступ" and the
 * Ординаторская hint is skipped, and without documents the inbox tile is not drawn.
 */
@Composable
internal fun TodayPanel(
    board: DayBoard,
    user: String,
    linked: String,
    busy: Boolean,
    active: Boolean,
    full: Boolean,
    compact: Boolean,
    refresh: () -> Unit,
    plan: () -> Unit,
    jobs: (() -> Unit)?,
    search: () -> Unit,
    open: (String) -> Unit,
    operation: (CalOp, Boolean) -> Unit,
    more: () -> Unit,
    access: () -> Unit,
    connections: () -> Unit,
    documents: (() -> Unit)? = null
) {
    // Текущее время, обновляется каждые 15 секунд для оценки свежести данных.
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, so one loop runs per entry into composition and is cancelled when the panel
    // leaves it; each assignment recomposes, so the plan can turn stale with no new data arriving.
    LaunchedEffect(Unit) { while (true) { delay(15_000); now = Instant.now() } }
    val clock = clock()
    // The plan counts as fresh only for today's board, with no recorded issue and a recent enough
    // check; a board left over from yesterday is never fresh.
    val freshPlan = board.day == CalendarLogic.today() &&
        board.issue.isBlank() && SyncHealth.fresh(board.checked, now)
    // The next operation is looked up only for a fresh, loaded plan, so every block that depends
    // on next also depends on freshness.
    val next = if (freshPlan) board.ops?.let { upcoming(it, clock) } else null
    // Changes already present in board.seen are dropped, so the highlight and the attention block
    // react only to unseen entries.
    val changes = board.changes.filterNot(board.seen::contains)
    // Верхняя строка: логотип, пользователь и быстрые действия.
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
        Image(
            painterResource(R.drawable.mir_vracha),
            contentDescription = null,
            modifier = Modifier.size(38.dp)
        )
        // Tapping the name area opens the access screen, the same target as the fallback tile.
        Column(Modifier.weight(1f).clickable(onClick = access)) {
            Text(user, fontWeight = FontWeight.Bold)
            // Only the part of the build label before the first hyphen is shown.
            Text("Мир врача · ${"0.1.15-защищённый".substringBefore('-')}", color = Orb.glow, fontSize = 12.sp)
        }
        // Поиск — только в полном режиме.
        if (full) IconAction("Поиск", 0, search)
        // Быстрый переход к списку изменений; подсвечивается, если есть непросмотренные.
        IconAction("Изменения", 1, { board.pane = Pane.CHANGES }, changes.isNotEmpty())
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Сегодня", style = MaterialTheme.typography.headlineSmall)
            OrbHint(CalendarLogic.dayTitle(CalendarLogic.today()))
        }
    }
    // The linked-account line appears only when non-blank and opens the connections screen.
    if (linked.isNotBlank()) {
        Text(
            linked,
            Modifier.clickable(onClick = connections),
            color = Orb.glow,
            fontSize = 13.sp
        )
    }
    // «Входящие документы» — только если передан обработчик.
    if (documents != null) OrbTile(OrbIconKind.DOCUMENT, "Входящие документы",
        "Поступления от пациенток", documents, enabled = !busy)
    // Опорный блок календарного дня.
    if (active) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.horizontalGradient(listOf(Color(0xFF0B3039), Color(0xFF125253))))
                .border(1.dp, Color(0xFF286266), RoundedCornerShape(22.dp))
        ) {
            // matchParentSize sizes the decoration to the card after the column is measured, so
            // the lines never change the card's size.
            Box(Modifier.matchParentSize()) { Lines() }
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Heading choice: no next gives "План операций", a next with a blank time gives
                // "Время не указано", otherwise "Ближайшая операция".
                OrbLabel(
                    when {
                        next == null -> "План операций"
                        next.time.isBlank() -> "Время не указано"
                        else -> "Ближайшая операция"
                    }
                )
                if (next != null) {
                    Text(
                        next.time.ifBlank {
                            // An untimed operation falls back to its order number, e.g. order 2
                            // shows "№ 2", and to "Без времени" when there is no order either.
                            next.order?.let { "№ $it" } ?: "Без времени"
                        },
                        fontSize = 32.sp,
                        fontFamily = Orb.unbounded,
                        lineHeight = 38.sp
                    )
                    if (next.clinic.isNotBlank()) Text(
                        next.clinic,
                        color = Orb.glow
                    )
                    if (full) Text(next.person, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Две кнопки в компактном режиме раскладываются через Fluid.
                    if (full && compact) Fluid(
                        { m -> OrbPrimary("Карточка", { operation(next, false) }, m, !busy) },
                        { m -> OrbGhost("Документы", { operation(next, true) }, m, !busy) }
                    ) else if (full) OrbPrimary(
                        "Карточка",
                        { operation(next, false) },
                        Modifier.fillMaxWidth(),
                        !busy
                    )
                } else Text(
                    when {
                        // Order matters: a recorded issue wins over everything; then a check that
                        // exists but is stale; then a plan never loaded; then an empty plan. The
                        // last branch means operations exist but no next one was found.
                        board.issue.isNotEmpty() -> board.issue
                        board.checked != null && !freshPlan -> "Обновите сведения за сегодня"
                        board.ops == null -> "Сведения ещё не получены"
                        board.ops!!.isEmpty() -> "На сегодня операций нет"
                        else -> "На сегодня нет более позднего времени"
                    }
                )
                OrbHint(SyncHealth.label("ВК", board.checked, board.issue.isNotBlank(), now))
                // The Ординаторская sync hint appears only with a jobs handler and after at least one
                // check or a failure.
                if (jobs != null && (board.ordChecked != null || board.ordFailed)) {
                    OrbHint(
                        SyncHealth.label(
                            "Ординаторская",
                            board.ordChecked,
                            board.ordFailed,
                            now
                        )
                    )
                }
                // The label tells a first load apart from a repeat; both call refresh.
                OrbQuiet(
                    if (board.ops == null) "Загрузить план" else "Обновить",
                    refresh,
                    enabled = !busy
                )
            }
        }
        // Плитки-секции раздела «Сегодня».
        Fluid(
            { m ->
                Count("Операции", board.ops?.takeIf { freshPlan }?.size?.toString() ?: "—", OrbIconKind.CALENDAR, plan, m)
            },
            { m ->
                if (jobs != null) Count(
                    "Дела",
                    board.tasks?.takeIf { !board.ordFailed && SyncHealth.fresh(board.ordChecked, now) }?.toString() ?: "—",
                    OrbIconKind.DOCUMENT, jobs, m
                ) else Count("Мой доступ", "ВК", OrbIconKind.LINK, access, m)
            }
        )
    } else OrbHint("План операций не подключён. Откройте «Мой доступ» или проверьте подключение.")
    // If the next operation has a time but others in the plan lack one, the timeless ones may
    // belong earlier, so the user is asked to check the order.
    if (active && next != null && board.ops.orEmpty().any { it.time.isBlank() } && next.time.isNotBlank()) {
        OrbHint("Есть операции без указанного времени. Сверьте порядок в календаре.")
    }
    // Новые изменения — короткий след, который ведёт в полный список.
    if (changes.isNotEmpty()) {
        Text(
            "Требует внимания",
            style = MaterialTheme.typography.titleMedium
        )
            // Only the first unseen change is shown; tapping it opens the same CHANGES pane as the
            // header icon.
            OrbGhost(
                "${changes.first()}  ›",
                { board.pane = Pane.CHANGES },
                Modifier.fillMaxWidth()
            )
    }
    // Недавние пациенты — только в полном режиме.
    if (full && board.latest.isNotEmpty()) {
        Text(
            "Недавние",
            style = MaterialTheme.typography.titleMedium
        )
            board.latest.forEach { PersonButton(it, open, busy) }
            // Clearing writes an empty list straight onto the board rather than going through a
            // callback.
            OrbQuiet("Очистить недавние", { board.latest = emptyList() })
    }
    // Shown in every state, so the other sections stay reachable even when the plan is not
    // connected.
    OrbQuiet("Все разделы", more)
}

/*
 * Renders 48dp tappable icon buttons whose content is a stroked vector shape, with an optional
 * small dot in the corner. IconAction sets the accessibility description and click handler, and
 * passes the shape selector to Glyph with the Orb.text color. Glyph turns an integer selector into
 * fixed line, arc and rectangle drawings on a 24-unit grid. Any selector it does not recognise
 * draws the four-square layout. instantOf only reads the state's current value.
 */
/**
 * Reading state.value during composition records a snapshot read, so a composable that calls this
 * recomposes when the state changes.
 */
private fun instantOf(state: MutableState<Instant>): Instant = state.value

@Composable
private fun IconAction(description: String, glyph: Int, onClick: () -> Unit, badge: Boolean = false) {
    // The 48dp box sets the touch target while the glyph draws at 22dp. Semantics and clickable
    // sit on the same box, so the description labels the clickable element.
    Box(
        Modifier.size(48.dp).semantics { contentDescription = description }.clickable(onClick = onClick),
        Alignment.Center,
    ) {
        Glyph(glyph, Orb.text)
        if (badge) {
            // The dot sits 8dp in from the top and right edges. An 8dp corner radius on an 8dp box
            // is clamped to half the size, which makes it a circle.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(8.dp)
                    .background(Orb.warn, RoundedCornerShape(8.dp)),
            )
        }
    }
}

// Draws a stroked icon on a 24x24 unit grid scaled to the canvas width.
@Composable
private fun Glyph(glyph: Int, color: Color) {
    Canvas(Modifier.size(22.dp)) {
        // For example, a 22dp canvas at density 2 is 44px wide, giving a unit of about 1.83px and
        // a stroke of about 3.3px.
        val unit = size.width / 24f
        fun p(x: Int, y: Int) = Offset(x * unit, y * unit)
        val stroke = Stroke(width = unit * 1.8f)
        // drawLine takes a width rather than a Stroke style, so it reuses stroke.width. Round caps
        // let the line ends blend into the arcs.
        fun line(x1: Int, y1: Int, x2: Int, y2: Int) = drawLine(color, p(x1, y1), p(x2, y2), stroke.width, cap = StrokeCap.Round)
        when (glyph) {
            0 -> {
                drawCircle(color, radius = 7 * unit, center = p(10, 10), style = stroke)
                line(15, 15, 21, 21)
            }
            1 -> {
                // A start angle of 180 with a sweep of 180 and useCenter false draws only the
                // upper half of the oval. Here that oval spans x from 5 to 19 and y from 4 to 19
                // units.
                drawArc(color, 180f, 180f, false, p(5, 4), Size(14 * unit, 15 * unit), style = stroke)
                line(5, 11, 4, 17); line(19, 11, 20, 17); line(4, 17, 20, 17)
                line(10, 20, 14, 20); line(12, 2, 12, 4)
            }
            2 -> {
                drawArc(color, 180f, 180f, false, p(5, 8), Size(14 * unit, 14 * unit), style = stroke)
                line(2, 15, 22, 15); line(5, 19, 19, 19); line(8, 22, 16, 22); line(12, 2, 12, 5); line(2, 6, 5, 9); line(22, 6, 19, 9)
            }
            3 -> {
                drawRoundRect(color, p(3, 5), Size(18 * unit, 16 * unit), CornerRadius(3 * unit), style = stroke)
                line(3, 10, 21, 10); line(8, 3, 8, 7); line(16, 3, 16, 7)
            }
            4 -> {
                drawCircle(color, radius = 4 * unit, center = p(10, 8), style = stroke)
                drawArc(color, 180f, 180f, false, p(3, 14), Size(14 * unit, 12 * unit), style = stroke)
                line(17, 5, 19, 8); line(19, 8, 17, 11); line(19, 15, 22, 20)
            }
            else -> {
                // Draws four 7x7 squares at (3,3), (3,14), (14,3) and (14,14), with a 4-unit gap
                // between them. Every selector outside 0 to 4, including negative ones, ends up
                // here.
                listOf(3, 14).forEach { xx -> listOf(3, 14).forEach { yy -> drawRect(color, p(xx, yy), Size(7 * unit, 7 * unit), style = stroke) } }
            }
        }
    }
}

/*
 * Draws a four-item bottom bar from a fixed label list. Each label's position in that list is the
 * index sent through onSelect and compared with selected.
 */
// Bottom navigation bar; tapping an item reports its index unless the bar is disabled.
@Composable
fun DayNav(
    selected: Int,
    disabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // The list order sets the index each item reports and highlights by, so reordering changes
    // what callers receive.
    val items = listOf(
        "Сегодня",
        "Календарь",
        "Пациентки",
        "Ещё",
    )
    // The background is applied before navigationBarsPadding, so it also fills the system bar
    // inset.
    Row(
        modifier = Modifier.fillMaxWidth().background(Orb.surface2).navigationBarsPadding().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        items.forEachIndexed { index, label ->
            val active = index == selected
            // Only the item equal to selected glows; a selected value outside 0..3 leaves all
            // items muted.
            val color = if (active) Orb.glow else Orb.textMut
            // weight(1f) splits the width evenly. A disabled bar ignores taps but keeps its
            // colours.
            Column(
                modifier = Modifier.weight(1f).clickable(enabled = !disabled) { onSelect(index) }.heightIn(min = 55.dp).padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The glyph number is the index plus two: item 0 passes 2 and item 3 passes 5.
                Glyph(index + 2, color)
                Text(label, color = color, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
            }
        }
    }
}
