/*
 * Defines a private composable for the Today screen that draws a rounded, tappable tile pairing an
 * icon with a value and its caption.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
