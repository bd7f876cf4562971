/*
 * Draws a fan of gradient curves, builds a copyable support block from a short random id, a
 * timestamp and the caller's state, and lays out two slots as a row or a column depending on font
 * scale.
 */
package ru.nornetia.vk.scanner

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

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
