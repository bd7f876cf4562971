/*
 * The design kit's status pieces: the text colours over a surface, a labelled counter row and the
 * card that shows the activity's current status (an error in the error tone, else OK).
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Main text over a surface. */
val orbOnSurface get() = Orb.text

/** Secondary text over a surface. */
val orbOnSurfaceDim get() = Orb.textDim

/** A label with its count on the right. */
@Composable
fun StatRow(label: String, count: MutableIntState) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(label, color = orbOnSurfaceDim, fontSize = 15.sp)
    Text(count.intValue.toString(), color = orbOnSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/** The status line as a banner: an error in the error tone, anything else as done. */
@Composable
fun StatusCard(status: Status, modifier: Modifier = Modifier) =
    OrbBanner(status.text, if (status.error) OrbTone.ERR else OrbTone.OK, modifier)
