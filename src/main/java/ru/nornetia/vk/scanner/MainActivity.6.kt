/*
 * Loads clinic data for a paired device into shared Compose state and a day board. refreshToday
 * fetches today's calendar and profile for the main pairing, then the ORD task count through its
 * own credential group; fetchChiefDirectory pages the organization's people; fromDay opens a
 * patient card. Each network call runs on the IO dispatcher. Each caller captures
 * chiefLoginGeneration first and applies the result only if the activity is not hidden and that
 * counter is unchanged, so late responses are dropped.
 */
package ru.nornetia.vk.scanner

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    /**
     * Counter captured before each network call and compared after it; a change in between
     * discards the result.
     */
    var chiefLoginGeneration: Int = 0
    var hidden: Boolean = false

    // ── auth / pairing / vk tokens ──
    val pass: PassHolder
    val ordPass: PassHolder         // ORD credential group
    val ordPaired: MutableState<Paired?>
    // ── patient day browser ──
    val board: DayBoard
    /**
     * Screen the patient card returns to; fromDay sets it to Home.
     */
    private var patientOrigin: Screen = Screen.Home
    val patientCard: MutableState<PatientCard?>
    private val patientNotes: MutableState<List<WorkspaceNote>>

    val screen: MutableState<Screen>

    // ── device pairing ──
    val paired: MutableState<Paired?>

    /**
     * Reloads today's plan and the ORD task count.
     *
     * [automatic] is a lifecycle re-entry (resume): it re-checks only
     * what is already unlocked. An explicit refresh ([automatic] = false)
     * goes to the server for every paired group.
     */
    suspend fun refreshToday(automatic: Boolean = false) {
        val generation = chiefLoginGeneration
        val today = CalendarLogic.today()

        // With no main pairing the clinic block is skipped, but the ORD block below still runs.
        paired.value?.let { p ->
            when {
                // Nothing unlocked on a lifecycle event: leave a hint
                // instead of fetching.
                automatic && pass.valid() == null -> {
                    board.ops = null
                    board.issue = "Для сверки плана нажмите «Обновить»"
                }
                else -> try {
                    val w = withContext(Dispatchers.IO) {
                        // The second argument is true only for an explicit refresh.
                        val vk = vkToken(p, !automatic)
                        val api = ApiClient(p.baseUrl, getTransport())
                        // Both calls share one IO block, so if either fails neither the plan nor
                        // the display name is updated.
                        api.calendar(vk, today) to api.me(vk)
                    }
                    if (hidden || generation != chiefLoginGeneration) return
                    board.accept(w.first)
                    board.displayName = w.second.optString("display_name")
                    val notices = w.second.optJSONArray("notices")
                    if (notices != null) board.schedule(notices)
                } catch (e: Exception) {
                    if (hidden || generation != chiefLoginGeneration) return
                    // The staleness check comes before the rethrow, so a cancelled call for an
                    // outdated generation returns quietly instead of propagating.
                    if (e is CancellationException) throw e
                    // These four codes clear the whole board; any other failure blanks only ops
                    // and keeps the rest of what was shown.
                    if (e is ApiException && e.code in setOf(
                            "device_revoked", "device_unknown", "chief_only", "forbidden_role"
                        )
                    ) {
                        // Access is gone: drop everything the chief board showed.
                        board.clear()
                    } else {
                        board.ops = null
                    }
                    board.issue = Messages.forException(e, Server.CLINIC)
                    // Clearing the pass makes the next automatic refresh see valid() == null and
                    // show the hint instead of fetching.
                    if (e is ApiException && e.code == "token_invalid") pass.clear()
                }
            }
        }

        // The ORD block has its own credential group.
        if (hidden || generation != chiefLoginGeneration) return
        val ord = ordPaired.value ?: return
        // On an automatic re-entry with a locked ORD pass, the count is blanked and marked failed
        // without a request.
        if (automatic && ordPass.valid() == null) {
            board.ordFailed = true; board.tasks = null; return
        }
        try {
            val data = withContext(Dispatchers.IO) {
                val vk = vkToken(ord, !automatic)
                ApiClient(ord.baseUrl, getTransport()).calendar(vk, today)
            }
            if (!hidden && generation == chiefLoginGeneration) {
                // The count covers only events dated today, so a calendar with 3 such events shows
                // 3.
                board.tasks = CalendarLogic.eventsOn(data, today).size
                // Uses the current time when the response carries no generated stamp.
                board.ordChecked = data.generated ?: Instant.now()
                board.ordFailed = false
            }
        } catch (e: Exception) {
            if (!hidden && generation == chiefLoginGeneration) {
                board.tasks = null
                board.ordFailed = true
                if (e is ApiException && e.code == "token_invalid") ordPass.clear()
            }
        }
    }

    /**
     * The chief's whole organization: "show all" is an empty query at server
     * offset 0.
     *
     * The multi-clinic server can answer 404/405 when the newer directory route
     * is absent. Only those statuses fall back to the assembly of the old route;
     * a network failure, timeout, 5xx, or another HTTP response is reported to
     * the chief instead of silently flattening branches.
     */
    fun findChief(q: String = "", offset: Int = 0) {
        run { fetchChiefDirectory(q, offset) }
    }

    suspend fun fetchChiefDirectory(q: String, offset: Int) {
        // Without a pairing it calls devices() and fetches nothing.
        val p = paired.value ?: return devices()
        val generation = chiefLoginGeneration
        board.pane = Pane.DIRECTORY
        // A FRESH look starts clean; "show more" keeps what is shown.
        if (offset == 0) board.result = null
        val (page, partial) = withContext(Dispatchers.IO) {
            val vk = vkToken(p, false)
            val api = ApiClient(p.baseUrl, getTransport())
            try {
                api.directory(vk, q, offset) to false
            } catch (e: ApiException) {
                // Only 404 and 405 reach the fallback; every other ApiException propagates to the
                // caller.
                if (e.status != 404 && e.status != 405) throw e
                // The server predates the directory endpoint (404/405
                // only): assemble people from the recent visits, one row
                // per patient. Any other answer is an error.
                val flat = api.recentVisits(vk).visits
                    .distinctBy { it.patientId }
                    .map { PersonRow(it.patientId, it.name, it.birth) }
                // Matches name case-insensitively, birth as a plain substring, and id as a
                // case-insensitive prefix; an empty q keeps every row, and q = "12" matches birth
                // "1990-12-01".
                val filtered = flat.filter {
                    it.name.contains(q, ignoreCase = true) ||
                        it.birth.contains(q) ||
                        it.id.startsWith(q, ignoreCase = true)
                }
                // The fallback page is built with false as its second argument, and the pair's
                // true marks the result as partial.
                DirectoryPage(filtered, false) to true
            }
        }
        // The pane check drops the page if the chief has switched away from the directory
        // meanwhile.
        if (hidden || generation != chiefLoginGeneration || board.pane != Pane.DIRECTORY) return
        board.partial = partial
        board.term = q
        // For offset > 0 rows are appended: 20 shown plus a 20-row page gives 40.
        board.result = page.copy(
            rows = if (offset == 0) page.rows
                   else (board.result?.rows ?: emptyList()) + page.rows
        )
    }

    /**
     * Loads the patient and their notes together, then switches to the card screen; op is passed
     * to the patient request and docs is stored on the board.
     */
    private fun fromDay(id: String, op: Boolean = false, docs: Boolean = false) {
        val p = paired.value ?: return devices()
        val generation = chiefLoginGeneration
        run {
            val (info, notes) = withContext(Dispatchers.IO) {
                val vk = vkToken(p, false)
                val api = ApiClient(p.baseUrl, getTransport())
                api.patient(vk, id, op) to api.notes(vk, id)
            }
            if (!hidden && generation == chiefLoginGeneration) {
                board.docs = docs
                // A new ScrollState opens each card at the top rather than at the previous card's
                // position.
                board.cardScroll = ScrollState(0)
                patientOrigin = Screen.Home
                patientCard.value = info
                patientNotes.value = notes
                screen.value = Screen.PatientCard
            }
        }
    }
}
