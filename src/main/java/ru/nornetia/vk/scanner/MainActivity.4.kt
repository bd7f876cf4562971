/*
 * MainActivity keeps the Compose state for the paired devices, the connection check and the
 * calendar screen, and runs each opening of the calendar through a fingerprint prompt before
 * loading it. Before any async step the code takes a ticket from calendarVisibility, and
 * afterwards it checks that ticket and the hidden flag again, so a result that arrives after the
 * calendar was closed is dropped. An opening goes openCalendar, then loadOpenedCalendar, then
 * either showOpenedCalendar with a cached view or openFreshPlan, which shows the cached plan and
 * then replaces it with a fresh load.
 */
package ru.nornetia.vk.scanner

import android.view.WindowManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {
    internal var hidden = false
    internal lateinit var store: AndroidStore
    internal lateinit var paired: MutableState<Paired?>
    internal lateinit var chiefPath: SnapshotStateList<ChiefPage>
    internal lateinit var chiefUnlocked: MutableState<Boolean>
    internal var refreshCalendarOnResume = false
    internal lateinit var ordPaired: MutableState<Paired?>
    internal lateinit var vkConnection: MutableState<ConnectionCheck?>
    private lateinit var checkingVk: MutableState<Boolean>
    internal lateinit var calMode: MutableState<CalMode>
    internal lateinit var board: DayBoard
    internal lateinit var calendarScroll: ScrollState
    private var planAnchor: LocalDate? = null
    private var planAnchorDay: LocalDate? = null
    private lateinit var calAnchor: MutableState<LocalDate>
    internal var calendarDay: LocalDate = CalendarLogic.today()
    private var resumeCalendar: CalendarPosition? = null
    internal lateinit var calView: MutableState<CalendarView?>
    internal lateinit var opsView: MutableState<CalendarView?>
    private lateinit var calFeed: MutableState<Feed>
    private lateinit var calNotes: MutableState<List<String>>
    internal lateinit var screen: MutableState<Screen>
    internal lateinit var calendarVisibility: CalendarVisibilityGate

    private fun recheckVk() {
        // With no paired device there is nothing to ping, so no check runs and checkingVk stays
        // unchanged.
        val p = paired.value ?: return
        run(Server.CLINIC) {
            checkingVk.value = true
            try {
                withContext(Dispatchers.IO) { pingVk(p) }
                recordVkCheck(p, ConnectionResult.REACHABLE)
            } catch (e: ApiException) {
                // A cancelled fingerprint prompt leaves the stored check as it was; "network" is
                // recorded as NO_RESPONSE and any other code as CHECK_FAILED.
                if (e.code != "fingerprint_cancelled") {
                    recordVkCheck(p, when (e.code) {
                        "network" -> ConnectionResult.NO_RESPONSE
                        else -> ConnectionResult.CHECK_FAILED
                    })
                }
                // The error is still thrown after it is recorded, so it leaves this block, and the
                // finally clause always clears checkingVk.
                throw e
            } finally {
                checkingVk.value = false
            }
        }
    }

    private fun recordVkCheck(p: Paired, result: ConnectionResult) {
        // The ping runs off the main thread, so the pairing may have changed meanwhile; a result
        // for an old pairing is dropped.
        if (paired.value != p) return
        val now = System.currentTimeMillis()
        // Only a REACHABLE result moves lastSuccessAt to now; a failure at time T keeps the
        // earlier success time, or null if there was none.
        val lastSuccess = if (result == ConnectionResult.REACHABLE) now else vkConnection.value?.lastSuccessAt
        val summary = ConnectionCheck(result, now, lastSuccess)
        vkConnection.value = summary
        store.saveConnectionCheck(summary)
    }

    private fun forgetOrd() {
        val p = ordPaired.value ?: return
        run(Server.ORD) {
            clearOrd(p)
        }
    }

    private fun openCalendar(feed: Feed) {
        resumeCalendar = null
        val open = CalendarLogic.today()
        if (feed == Feed.OPS) {
            // The plan anchor is reset to today only on the first OPS opening of a new day; later
            // openings that day reuse the stored anchor.
            if (open != planAnchorDay) {
                planAnchorDay = open
                planAnchor = open
            }
        }
        val anchor = if (feed == Feed.OPS) planAnchor else open
        val server = serverOf(feed)
        val openTicket = calendarVisibility.ticket()

        run(server) {
            val granted = askFingerprint(server, feed.title)
            if (!granted) return@run
            // The ticket was taken before the prompt, so if the calendar was hidden or reopened
            // while the user answered, this opening stops.
            if (hidden || !calendarVisibility.accepts(openTicket)) return@run
            loadOpenedCalendar(CalendarPosition(feed, CalMode.MONTH, anchor))
        }
    }

    /** Restores the calendar at [position] and shows its view, or sends the
     * user to the device list when the feed has no source. */
    internal suspend fun loadOpenedCalendar(position: CalendarPosition) {
        val feed = position.feed
        // A fresh ticket is taken because this method can also be called directly with a restored
        // position.
        val openTicket = calendarVisibility.ticket()
        val anchor = position.anchor(CalendarLogic.today())
        calFeed.value = feed
        calMode.value = position.mode
        calAnchor.value = anchor
        calendarDay = position.selectedDay
        // The scroll reset runs in its own coroutine so the load does not wait for it.
        lifecycleScope.launch { calendarScroll.scrollTo(0) }

        val sources = feedSources(setOf(feed))
        // singleOrNull gives null for both zero and several sources, and either case sends the
        // user to the device list.
        val source = sources.singleOrNull()
        if (source == null) {
            resumeCalendar = null
            // The check stops DEVICES from being pushed twice when it is already the top page.
            if (chiefPath.last() != ChiefPage.DEVICES) chiefPath.add(ChiefPage.DEVICES)
            return
        }

        if (feed == Feed.OPS) {
            openFreshPlan(source, openTicket)
            return
        }

        val cached = withContext(Dispatchers.IO) {
            buildOpenedView(applicationContext, source, feed, position, anchor)
        }
        showOpenedCalendar(feed, cached, openTicket)
    }

    private fun showOpenedCalendar(
        feed: Feed, cached: CalendarView?, openTicket: Long,
    ): Boolean {
        // Returns false with no state changed; openFreshPlan relies on this to skip the fresh
        // load.
        if (hidden || !chiefUnlocked.value ||
            !calendarVisibility.accepts(openTicket)) return false
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Only the view for the opened feed gets the result; the other is set to null.
        calView.value = cached.takeIf { feed == Feed.MY }
        opsView.value = cached.takeIf { feed == Feed.OPS }
        calNotes.value = emptyList()
        resumeCalendar = null
        // Only an online MY view clears the pending refresh; an offline or missing view leaves it
        // set.
        if (feed == Feed.MY && cached?.offline == false) refreshCalendarOnResume = false
        screen.value = Screen.Calendar
        return true
    }

    // Shows the cached plan first, then replaces it with a fresh load.
    private suspend fun openFreshPlan(source: FeedSource, openTicket: Long) {
        val cached = withContext(Dispatchers.IO) {
            cachedFreshPlan(source)
        }
        if (!showOpenedCalendar(Feed.OPS, cached, openTicket)) return
        val mode = calMode.value
        val anchor = calAnchor.value
        val load = CalendarLogic.loadFrom(mode, anchor)
        val outcome = withContext(Dispatchers.IO) {
            freshPlanResult(source, applicationContext, load, mode)
        }
        // The fresh load can outlast the screen, so the ticket, the hidden flag and the current
        // screen are checked again.
        if (hidden || !calendarVisibility.accepts(openTicket) ||
            screen.value != Screen.Calendar) return
        outcome.view?.let { fresh ->
            opsView.value = fresh
            // The board takes only an online window that includes today.
            if (!fresh.offline && fresh.window.covers(CalendarLogic.today(), CalendarLogic.today())) {
                board.accept(fresh.window)
            }
        }
        // These codes mean the device or role lost access, so the plan, the board and the clinical
        // drafts are cleared.
        if (outcome.error?.code in setOf(
                "device_revoked", "device_unknown", "chief_only", "forbidden_role")) {
            opsView.value = null
            board.clear()
            clearClinicalDrafts()
        }
        calNotes.value = listOfNotNull(outcome.error?.let { noteOf(Feed.OPS, it) })
    }
}
