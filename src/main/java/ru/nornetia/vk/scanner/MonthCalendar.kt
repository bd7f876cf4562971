/*
 * Draws a month calendar grid in Compose: a header with previous and next buttons around the month
 * title, a Monday-first weekday row, then one row of day cells per week. MonthCalendar takes its
 * days from CalendarLogic.visibleDays and passes each date to MonthCell. MonthCell reads the
 * shared CalScreenState to mark the selected day, today and days outside the month, and shows
 * either event dots or operation dots for that date. OperationDot draws one operation, styled by
 * its status string. Taps go back to the caller through onDay, and all controls are disabled while
 * the state is busy.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Used only to get the Russian standalone month name for the title.
 */
private val russian = Locale.forLanguageTag("ru")
/**
 * The day list is remembered by year and month, so moving the anchor within a month does not
 * rebuild it, and chunked(7) turns it into week rows. The standalone month name gets an upper-case
 * first letter, giving a title such as "Март 2024".
 */
@Composable
fun MonthCalendar(st:CalScreenState,onDay:(LocalDate)->Unit,onPrev:()->Unit,onNext:()->Unit,compact:Boolean){val rows=remember(st.anchor.year,st.anchor.month){CalendarLogic.visibleDays(CalMode.MONTH,st.anchor).chunked(7)};val title=st.anchor.month.getDisplayName(TextStyle.FULL_STANDALONE,russian).replaceFirstChar{it.uppercase()}
// With operations loaded the cells show operations instead of events
val displayWindow=if(st.hasOps)st.filteredOps else st.window
// Every weekday label and every cell has weight 1f, so the columns share the width equally and
// each header label sits over its cells.
Column(Modifier.fillMaxWidth().testTag("monthGrid"),Arrangement.spacedBy(3.dp),Alignment.Start){Row(Modifier.fillMaxWidth(),Arrangement.Start,Alignment.CenterVertically){OrbGhost("←",onPrev,Modifier.testTag("calPrev").semantics{contentDescription="Предыдущий месяц"},enabled=!st.busy);Text("$title ${st.anchor.year}",Modifier.weight(1f).testTag("calTitle"),fontWeight=FontWeight.Bold,textAlign=TextAlign.Center,style=MaterialTheme.typography.titleMedium);OrbGhost("→",onNext,Modifier.testTag("calNext").semantics{contentDescription="Следующий месяц"},enabled=!st.busy)};Row(horizontalArrangement=Arrangement.spacedBy(3.dp),verticalAlignment=Alignment.Top){listOf("ПН","ВТ","СР","ЧТ","ПТ","СБ","ВС").forEach{Text(it,Modifier.weight(1f),color=Orb.textMut,fontSize=12.sp,textAlign=TextAlign.Center)}};rows.forEach{week->Row(Modifier.fillMaxWidth(),Arrangement.spacedBy(3.dp),Alignment.Top){week.forEach{MonthCell(it,st,displayWindow,onDay,Modifier.weight(1f),compact)}}}}}

/**
 * FlowRow needs this opt-in. The cell shows data only when the window covers the date.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MonthCell(date:LocalDate,state:CalScreenState,window:CalWindow?,onDay:(LocalDate)->Unit,modifier:Modifier,compact:Boolean){
    val covered=window?.covers(date,date)==true
    // The !! cannot fail here, because covered is true only when the window is non-null. Events
    // and operations are exclusive: hasOps picks exactly one list, and the other stays empty.
    val events=remember(window,date,state.hasOps){if(covered&&!state.hasOps)CalendarLogic.eventsOn(window!!,date,CalMode.MONTH)else emptyList()}
    val ops=remember(window,date,state.hasOps){if(covered&&state.hasOps)OpsLogic.opsOn(window!!,date)else emptyList()}
    val selected=date==state.anchor
    val today=date==state.today
    val weekend=date.dayOfWeek==DayOfWeek.SATURDAY||date.dayOfWeek==DayOfWeek.SUNDAY
    // This text is only for the screen reader description, so an unloaded day reads differently
    // from a loaded day with zero items.
    val dataText=if(!covered)"данные не загружены"else if(state.hasOps)"операций: ${ops.size}"else "дел: ${events.size}"
    val shape=RoundedCornerShape(8.dp)
    // Days outside the anchor month are faded to 0.55 alpha. The selected day gets a 2dp glow
    // border, today gets a 1dp glow border, and other days get a 1dp line border. Compact mode
    // lowers the minimum height from 46dp to 32dp.
    Column(
        modifier=modifier.alpha(if(date.month==state.anchor.month)1f else .55f).clip(shape).background(if(selected)Orb.surface3 else Orb.surface2).border(if(selected)2.dp else 1.dp,if(selected||today)Orb.glow else Orb.line,shape).selectable(selected=selected,enabled=!state.busy,role=Role.Button,onClick={onDay(date)}).testTag("date-$date").semantics(mergeDescendants=false){contentDescription="${CalendarLogic.dayTitle(date)}${if(today)", сегодня"else ""}, $dataText"}.heightIn(min=if(compact)32.dp else 46.dp).padding(horizontal=1.dp,vertical=2.dp),
        verticalArrangement=Arrangement.Center,
        horizontalAlignment=Alignment.CenterHorizontally
    ){
        Text("${date.dayOfMonth}",color=if(selected||today) Orb.glow else if(weekend) Orb.textMut else Orb.text,fontSize=15.sp,fontWeight=if(selected||today) FontWeight.Bold else FontWeight.Medium,lineHeight=18.sp)
        FlowRow(Modifier.fillMaxWidth().heightIn(min=8.dp),horizontalArrangement=Arrangement.spacedBy(2.dp,Alignment.CenterHorizontally),verticalArrangement=Arrangement.spacedBy(2.dp)){
            // A dash marks a day whose data has not been loaded, so it is not mistaken for an
            // empty day.
            if(!covered){Text("—",color=Orb.textDim,fontSize=9.sp,lineHeight=10.sp)}
            events.take(4).forEach{Box(Modifier.size(6.dp).background(CalColors.kindOf(it),CircleShape).testTag("eventDot-$date"))}
            // At most four event dots are drawn, and the rest are counted: 7 events give four dots
            // and "+3". Operations have no such cap.
            if(events.size>4){Text("+${events.size-4}",color=Orb.textMut,fontSize=9.sp,lineHeight=10.sp)}
            ops.forEach{op->OperationDot(op,Modifier.size(7.dp).testTag("opDot-$date"))}
        }
    }
}

@Composable
fun OperationDot(op:CalOp,modifier:Modifier){
    val color=CalColors.stripeOf(op)
    // The status is matched by exact string. "выполнена" gets a filled dot with a surface-coloured
    // ring, "отменена" gets only a faded outline, and any other status gets a plain filled dot.
    when(op.status){
        OpsLogic.DONE->Box(modifier.background(color,CircleShape).border(1.5.dp,Orb.surface,CircleShape))
        OpsLogic.CANCELLED->Box(modifier.border(1.dp,color.copy(alpha=.6f),CircleShape))
        else->Box(modifier.background(color,CircleShape))
    }
}
