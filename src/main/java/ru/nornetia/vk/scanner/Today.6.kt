/*
 * Renders 48dp tappable icon buttons whose content is a stroked vector shape, with an optional
 * small dot in the corner. IconAction sets the accessibility description and click handler, and
 * passes the shape selector to Glyph with the Orb.text color. Glyph turns an integer selector into
 * fixed line, arc and rectangle drawings on a 24-unit grid. Any selector it does not recognise
 * draws the four-square layout. instantOf only reads the state's current value.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant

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
