/*
 * Holds one activity whose Compose-observed fields drive a chief navigation stack, a
 * document-attachment session screen and draft recovery. Every field built with mutableStateOf or
 * mutableIntStateOf recomposes the composables that read it, so DraftActions and SessionScreen
 * redraw as busy, pending, docType or the draft flags change. chiefPath works as a stack of
 * ChiefPage entries: backChief pops it, goChiefHome resets it to HOME, and openChiefWeb may push
 * DEVICES. openChiefWeb picks the paired slot for the section's server before launching anything.
 * Most buttons are disabled while busy is true, so a new action cannot start over a running one.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import java.time.LocalDate

class MainActivity : FragmentActivity() {

    /**
     * A non-null pending page shows the retry banner in SessionScreen and disables both shooting
     * and file picking until it is resolved.
     */
    private var pending by mutableStateOf<OutgoingPage?>(null)
    private var status by mutableStateOf<Status?>(null)
    /**
     * Chooses the banner and button wording: true gives the resend wording, false the not-yet-sent
     * wording.
     */
    private var pageAwaiting by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var sentCount by mutableIntStateOf(0)
    var paired by mutableStateOf<Paired?>(null)
    var ordPaired by mutableStateOf<Paired?>(null)
    /**
     * Starts as HOME; backChief never pops below one entry and goChiefHome re-adds HOME right
     * after clearing, so chiefPath.last() in openChiefWeb has an element to read.
     */
    val chiefPath = mutableStateListOf(ChiefPage.HOME)
    private var resumeCalendar: CalendarPosition? = null
    /**
     * Set to "note" or "file" by the DraftActions delete buttons, naming which draft the user
     * asked to remove.
     */
    private var savedDiscard by mutableStateOf<String?>(null)
    private var draftAvailable by mutableStateOf(false)
    private var fileDraftAvailable by mutableStateOf(false)
    /**
     * Holds the session whose current page the user asked to erase from SessionScreen.
     */
    private var confirmFileDiscard by mutableStateOf<Screen.InSession?>(null)
    val calendarVisibility: CalendarVisibilityGate

    private var docType by mutableStateOf<DocType?>(null)

    var suspendedCapture by mutableStateOf<Screen?>(null)

    val board: DayBoard

    val screen: MutableState<Screen>

    /**
     * With only HOME on the stack nothing is removed and only the status is cleared.
     */
    fun backChief() {
        if (chiefPath.size > 1) chiefPath.removeAt(chiefPath.lastIndex)
        status = null
    }

    /**
     * Resets the board pane and any remembered calendar position before closing the current screen
     * and rebuilding the stack as just HOME.
     */
    fun goChiefHome() {
        board.pane = Pane.TODAY
        resumeCalendar = null
        // The calendar closes through closeCalendar and the three workspace screens through
        // closeWorkspace; any other screen is left as it is.
        when (screen.value) {
            Screen.Calendar -> closeCalendar()
            Screen.VisitList,
            Screen.PatientCard,
            Screen.Document -> closeWorkspace()
            else -> Unit
        }
        chiefPath.clear()
        chiefPath.add(ChiefPage.HOME)
        status = null
    }

    private fun openChiefWeb(
        section: WebSection,
        calendarDay: LocalDate? = null
    ) {
        // ORD sections use ordPaired, every other server uses paired.
        val slot = if (section.server == Server.ORD) ordPaired else paired
        val id = slot
            ?: run {
                // Avoids pushing DEVICES twice: a path of HOME then DEVICES stays unchanged and
                // only the failure message is raised.
                if (chiefPath.last() != ChiefPage.DEVICES) {
                    chiefPath.add(ChiefPage.DEVICES)
                }
                fail(
                    "Для этого раздела подключите " +
                        "${section.server.title} по QR."
                )
                // Leaves openChiefWeb without launching the web section.
                return
            }
        // Билет видимости берётся до запуска фоновой работы.
        val ticket = calendarVisibility.ticket()
        run(section.server) {
            ChiefWebLauncher.open(
                activity = this@MainActivity,
                section = section,
                paired = id,
                visibilityTicket = ticket,
                date = calendarDay
            )
        }
    }

    @Composable
    private fun DraftActions() {
        // Restoring the note is disabled while a document capture is suspended, so a note and a
        // document are never resumed together.
        if (draftAvailable) {
            OrbPrimary(
                "Восстановить пометку",
                { resumeNoteDraft() },
                Modifier.fillMaxWidth(),
                enabled = !busy &&
                    suspendedCapture == null
            )
            OrbGhost(
                "Удалить черновик пометки",
                { savedDiscard = "note" },
                enabled = !busy
            )
        }
        // The document buttons show for a saved file draft or for an in-memory suspended capture.
        if (fileDraftAvailable || suspendedCapture != null) {
            OrbPrimary(
                "Продолжить документ",
                { resumeDocumentDraft() },
                Modifier.fillMaxWidth(),
                enabled = !busy
            )
            OrbGhost(
                "Удалить черновик документа",
                { savedDiscard = "file" },
                enabled = !busy
            )
        }
    }

    @Composable
    private fun SessionScreen(session: Screen.InSession) {
        OrbLabel("Сеанс прикрепления")
        OrbCard {
            Column(
                Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Column {
                    Text(session.patientName, color = orbOnSurface, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    // Null parts are dropped before joining, so with only one value it appears
                    // alone without the dot separator, and with both null meta is empty and no
                    // line is drawn.
                    val meta = listOf(session.human, session.birthDate).filterNotNull().joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = orbOnSurfaceDim, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
                }
                StatRow("Отправлено на сервер", sentCount)
            }
        }

        if (pending != null) {
            OrbBanner(
                if (pageAwaiting) "Нет подтверждения от сервера"
                else "Страница ещё не отправлена",
                tone = OrbTone.WARN
            )
            OrbPrimary(
                if (pageAwaiting) "Отправить ещё раз"
                else "Отправить страницу",
                { retryPending(session) },
                Modifier.fillMaxWidth(), enabled = !busy
            )
            OrbGhost(
                "Стереть эту страницу",
                { confirmFileDiscard = session },
                Modifier.fillMaxWidth(),
                !busy,
                true
            )
        }

        OrbLabel("Какой это документ?")
        // Two types per row; with five types the rows hold 2, 2 and 1, and the last row gets a
        // weighted Spacer so its single pill keeps half the width.
        DocType.entries.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { t ->
                    OrbPill(t.title, selected = docType == t, onClick = { docType = t })
                }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // The label counts the next page, so after 3 pages sent it offers page 4.
        OrbPrimary(
            if (docType == null) "Выберите вид документа" else "Снять страницу ${sentCount + 1}",
            { startShooting(session) },
            Modifier.fillMaxWidth(), enabled = !busy && pending == null && docType != null
        )

        // Выбор файла доступен только в сеансе с пациентом.
        if (session.patientId != null) {
            OrbGhost(
                "Выбрать JPEG, PNG или PDF",
                { pickDocument(session) },
                Modifier.fillMaxWidth(),
                enabled = !busy && pending == null && docType != null
            )
        }

        // Finishing stays possible with a pending page; only busy blocks it.
        OrbGhost("Завершить", { finishSession(session) }, Modifier.fillMaxWidth(), enabled = !busy)
    }
}
