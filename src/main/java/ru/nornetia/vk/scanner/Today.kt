/*
 * Picks the next scheduled operation against the Moscow clock, reads permission lists out of JSON,
 * and draws a table comparing two permission sets. clock() supplies the "now" string that
 * upcoming() compares against. rights() returns null for a missing list, and AccessPanel shows
 * that null as "?" rather than as refused.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalTime
import java.time.format.DateTimeFormatter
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
    Text("37 действий · права назначает начальник")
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
            listOf(vkAllowed, allowed).forEachIndexed { i, set ->
                val given = set?.contains(key)
                Text(
                    when (given) { true -> "✓"; false -> "—"; null -> "?" },
                    modifier = Modifier.width(if (i == 0) 46.dp else 84.dp).semantics(mergeDescendants = false) {
                        contentDescription = (if (i == 0) "ВК" else "Android") + when (given) { true -> " разрешено"; false -> " закрыто"; null -> " нет сведений" }
                    },
                    color = if (given == true) Orb.glow else Orb.textMut,
                )
            }
        }
        HorizontalDivider(color = Orb.line)
    }
    OrbQuiet("‹ Назад", back)
}
