/*
 * Renders a single calendar event as a card: a colored side stripe, a header row with a kind dot,
 * a kind and time line and an optional private badge, then title, place and note lines. Colors
 * come from CalColors, text from the event and CalendarLogic, and styling from the Orb constants.
 * The "event" and "private" test tags mark the card and the badge.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Draws one calendar event as a colored stripe, a header line and details.
@Composable
private fun EventCard(event: CalEvent, date: LocalDate) {
    // The Row's height is set to its intrinsic minimum so the stripe's fillMaxHeight stretches
    // exactly to the height of the text column beside it.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(Orb.RM))
            .background(Orb.Surface2)
            .border(1.dp, Orb.Line, RoundedCornerShape(Orb.RM))
            .testTag("event"),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(CalColors.stripeOf(event)),
        )
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The dot's color comes from CalColors.kindOf, while the stripe's color comes from
            // stripeOf.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(CalColors.kindOf(event)))
                Spacer(Modifier.width(8.dp))
                // Blank parts are dropped before joining, so kindT "X" with time "10:00" gives "X
                // · 10:00", a blank kindT gives just "10:00", and two blank parts give an empty
                // line.
                val line = listOf(event.kindT, CalendarLogic.timeText(event, date))
                    .filter { it.isNotBlank() }.joinToString(" · ")
                // weight(1f) gives the header text all the leftover width, which keeps the private
                // badge pinned to the row's end.
                Text(
                    line, Modifier.weight(1f),
                    color = Orb.TextMut, fontSize = 13.sp, lineHeight = 18.sp,
                )
                if (event.isPrivate) {
                    Spacer(Modifier.width(8.dp))
                    // When labelT is blank, the badge shows the fixed fallback text, and maxLines
                    // = 1 keeps the pill on one line.
                    Text(
                        event.labelT.ifBlank { "Частная" },
                        Modifier
                            .clip(RoundedCornerShape(40.dp))
                            .background(Orb.ErrBg)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .testTag("private"),
                        color = Orb.Err, fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                }
            }
            // Each detail line is emitted only when it is non-blank, and spacedBy adds space only
            // between emitted children, so missing fields leave no gaps.
            if (event.title.isNotBlank()) {
                Text(event.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // takeIf yields null for a blank place string, so let skips the Text entirely.
            CalendarLogic.whereText(event).takeIf { it.isNotBlank() }?.let {
                Text(it, color = Orb.TextMut, fontSize = 14.sp)
            }
            if (event.note.isNotBlank()) {
                Text(event.note, color = Orb.TextDim, fontSize = 13.sp)
            }
        }
    }
}
