/*
 * Draws a four-item bottom bar from a fixed label list. Each label's position in that list is the
 * index sent through onSelect and compared with selected.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
