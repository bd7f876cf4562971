/*
 * Renders the doctor's "Today" screen from a DayBoard: a header with the user and quick actions, a
 * card with the nearest operation or the reason there is none, count tiles, the first unseen
 * change and recent patients. Navigation and loading go through the passed-in callbacks, while the
 * change list and the clearing of recent patients write b.pane and b.latest directly. A ticking
 * clock state drives freshness checks, so stale data hides the next operation and shows dashes in
 * the counts. The active, full, compact and busy flags decide which blocks appear and whether
 * buttons are enabled.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Nullable callbacks switch content: without jobs the second tile becomes "Мой доступ" and the
 * organizer hint is skipped, and without documents the inbox tile is not drawn.
 */
@Composable
internal fun TodayPanel(
    b: DayBoard,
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
    val freshPlan = b.day == CalendarLogic.today() &&
        b.issue.isBlank() && SyncHealth.fresh(b.checked, now)
    // The next operation is looked up only for a fresh, loaded plan, so every block that depends
    // on next also depends on freshness.
    val next = if (freshPlan) b.ops?.let { upcoming(it, clock!!) } else null
    // Changes already present in b.seen are dropped, so the highlight and the attention block
    // react only to unseen entries.
    val changes = b.changes.filterNot(b.seen::contains)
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
        IconAction("Изменения", 1, { b.pane = Pane.CHANGES }, changes.isNotEmpty())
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
                        b.issue.isNotEmpty() -> b.issue
                        b.checked != null && !freshPlan -> "Обновите сведения за сегодня"
                        b.ops == null -> "Сведения ещё не получены"
                        b.ops!!.isEmpty() -> "На сегодня операций нет"
                        else -> "На сегодня нет более позднего времени"
                    }
                )
                OrbHint(SyncHealth.label("ВК", b.checked, b.issue.isNotBlank(), now))
                // The organizer sync hint appears only with a jobs handler and after at least one
                // check or a failure.
                if (jobs != null && (b.ordChecked != null || b.ordFailed)) {
                    OrbHint(
                        SyncHealth.label(
                            "Ординаторская",
                            b.ordChecked,
                            b.ordFailed,
                            now
                        )
                    )
                }
                // The label tells a first load apart from a repeat; both call refresh.
                OrbQuiet(
                    if (b.ops == null) "Загрузить план" else "Обновить",
                    refresh,
                    enabled = !busy
                )
            }
        }
        // Плитки-секции раздела «Сегодня».
        Fluid(
            { m ->
                Count("Операции", b.ops?.takeIf { freshPlan }?.size?.toString() ?: "—", OrbIconKind.CALENDAR, plan, m)
            },
            { m ->
                if (jobs != null) Count(
                    "Дела",
                    b.tasks?.takeIf { !b.ordFailed && SyncHealth.fresh(b.ordChecked, now) }?.toString() ?: "—",
                    OrbIconKind.DOCUMENT, jobs, m
                ) else Count("Мой доступ", "ВК", OrbIconKind.LINK, access, m)
            }
        )
    } else OrbHint("План операций не подключён. Откройте «Мой доступ» или проверьте подключение.")
    // If the next operation has a time but others in the plan lack one, the timeless ones may
    // belong earlier, so the user is asked to check the order.
    if (active && next != null && b.ops.orEmpty().any { it.time.isBlank() } && next.time.isNotBlank()) {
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
                { b.pane = Pane.CHANGES },
                Modifier.fillMaxWidth()
            )
    }
    // Недавние пациенты — только в полном режиме.
    if (full && b.latest.isNotEmpty()) {
        Text(
            "Недавние",
            style = MaterialTheme.typography.titleMedium
        )
            b.latest.forEach { PersonButton(it, open, busy) }
            // Clearing writes an empty list straight onto the board rather than going through a
            // callback.
            OrbQuiet("Очистить недавние", { b.latest = emptyList() })
    }
    // Shown in every state, so the other sections stay reachable even when the plan is not
    // connected.
    OrbQuiet("Все разделы", more)
}
