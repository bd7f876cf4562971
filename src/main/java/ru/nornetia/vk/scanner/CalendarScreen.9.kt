/*
 * Renders one calendar operation as a card: a thin colored stripe on the left, and beside it a
 * column with a header row, the patient, the operation volume, the location, a status note and
 * action buttons. Each text row is drawn only when its field is non-blank, and every action is
 * tied to a non-blank opId. The caller owns all behavior through callbacks: openExtCard gets the
 * opId, onChangeSchedule gets the whole op, and onSetOperatingDay is handed unchanged to
 * OperatingDayButton. A null callback simply hides its button.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Draws one operation card with its stripe, title, status, patient and action buttons.
@Composable
private fun OpCard(op: CalOp, openExtCard: (String) -> Unit,
                   onChangeSchedule: ((CalOp) -> Unit)?,
                   onSetOperatingDay: (suspend (CalOp, JSONObject) -> JSONObject?)?) {
    val cancelled = op.cancelled
    // A cancelled op is drawn at 0.6 opacity on the stripe, name and volume, while the headline,
    // location and note keep their own muted colors.
    val alpha = if (cancelled) 0.6f else 1f
    // IntrinsicSize.Min fixes the row's height to its content, so the stripe's fillMaxHeight
    // stretches exactly to the column's height instead of to whatever height constraint the parent
    // passes down.
    Row(
        Modifier.fillMaxWidth()
            .height(IntrinsicSize.Min)        // полоса на полную высоту карточки
            .clip(RoundedCornerShape(Orb.RM))
            .background(Orb.surface2)
            .border(1.dp, Orb.line, RoundedCornerShape(Orb.RM))
            .testTag("op")
    ) {
        Box(
            Modifier.width(4.dp).fillMaxHeight()
                .background(CalColors.stripeOf(op).copy(alpha = alpha))
        )
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OperationDot(op, Modifier.size(9.dp))
                Spacer(Modifier.width(8.dp))
                // weight(1f) makes the headline take only the width left over, so the status pill
                // keeps its natural width at the right edge. The pill has wrapping disabled and
                // one line, so a long status is cut off instead of wrapping.
                Text(
                    OpsLogic.headLine(op),
                    color = Orb.textMut, fontSize = 13.sp, lineHeight = 18.sp,
                    modifier = Modifier.weight(1f)
                )
                // статус операции
                if (op.status.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    // statusOf returns a text color and a background color, unpacked here for the
                    // pill.
                    val (fg, bg) = CalColors.statusOf(op)
                    Text(op.status,
                        color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1,
                        modifier = Modifier.clip(RoundedCornerShape(40.dp)).background(bg)
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                            .testTag("opStatus"))
                }
            }
            // The name is still shown when opId is blank, but the clickable is disabled, so
            // tapping it does nothing.
            if (op.person.isNotBlank()) {
                // имя пациента открывает его карточку
                Text(
                    op.person,
                    color = Orb.text.copy(alpha = alpha),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    textDecoration = if (cancelled) TextDecoration.LineThrough else null,
                    modifier = Modifier.fillMaxWidth()
                        .clickable(
                            enabled = op.opId.isNotBlank(),
                            onClickLabel = "Открыть карточку пациентки",
                            onClick = { openExtCard(op.opId) }
                        )
                        .padding(vertical = 6.dp)
                )
            }
            if (op.volume.isNotBlank())
                Text(
                    op.volume,
                    color = Orb.text.copy(alpha = alpha),
                    fontSize = 14.sp, lineHeight = 19.sp
                )
            // The location line is computed once and then hidden when the result is blank.
            val whereText = OpsLogic.whereLine(op)
            if (whereText.isNotBlank()) Text(whereText, color = Orb.textMut, fontSize = 14.sp)
            // заметка к статусу
            if (op.statusNote.isNotBlank()) Text(op.statusNote, color = Orb.textDim, fontSize = 13.sp,
                modifier = Modifier.testTag("opNote"))
            // явный переход к карточке пациента — та же openExtCard, что по тапу на ФИО.
            // Без id кнопка скрыта.
            if (op.opId.isNotBlank()) {
                OrbGhost("Открыть карточку", { openExtCard(op.opId) },
                    modifier = Modifier.testTag("opPatient"))
            }
            // операционный день — только для неотменённых операций с id.
            if (onSetOperatingDay != null && op.opId.isNotBlank() && !op.cancelled)
                // The button needs all three: a callback, a non-blank opId and a status that is
                // not cancelled.
                OperatingDayButton(op, onSetOperatingDay)
            // смена расписания — только для запланированных/перенесённых операций
            // с известной ревизией расписания и порядком.
            if (onChangeSchedule != null && op.opId.isNotBlank()
                && op.scheduleRevision != null && op.order != null
                && op.status in setOf("запланирована", "перенесена")) {
                // The status must equal one of the two strings exactly, and both scheduleRevision
                // and order must be non-null. So a planned op that has no order still gets no
                // button.
                OrbGhost("Изменить расписание", { onChangeSchedule(op) })
            }
        }
    }
}
