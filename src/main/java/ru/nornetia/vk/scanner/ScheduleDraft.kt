/*
 * Holds one operation's reschedule edit as Compose state. base is the slot last known from the
 * server, proposal is the user's edit, and current is a live slot seen by inspect that differs
 * from base. rebase adopts that live slot while keeping the proposal. payload freezes the request
 * in pending, and while pending or running is set, edit does nothing.
 */
package ru.nornetia.vk.scanner

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONObject

/** One operation's editable state. */
class ScheduleDraft(val op: CalOp) {
    /**
     * requireNotNull makes construction throw for an operation that has no schedule revision.
     */
    var base by mutableStateOf(Slot(op.date.format(fmt), op.time, op.clinicId, op.order.toString(), requireNotNull(op.scheduleRevision)))
    /**
     * The proposal starts equal to base, so an untouched draft proposes no change.
     */
    var proposal by mutableStateOf(base)
    var current by mutableStateOf<Slot?>(null)
    var reason by mutableStateOf("")
    var review by mutableStateOf(false)
    var warning by mutableStateOf("")
    var error by mutableStateOf("")
    var pending by mutableStateOf<JSONObject?>(null)
    var history by mutableStateOf("")
    var checked by mutableStateOf(false)
    var running by mutableStateOf(false)

    /** A date/time/clinic/order edit supersedes review and clears stale feedback. */
    fun edit(next: Slot) {
        if (pending != null || running) return
        proposal = next
        warning = ""
        error = ""
        review = false
    }

    /** The freshly observed slot becomes the base; the proposal is kept with its revision. */
    fun rebase() {
        val live = current ?: return
        base = live
        current = null
        edit(proposal.copy(revision = live.revision))
        review = true
    }

    /** Builds the request once and keeps it in [pending], so a retry resends the same mutation ID. */
    fun payload(): JSONObject = pending ?: JSONObject()
        .put("operation_id", op.opId)
        .put("date", proposal.day.toString())
        .put("time", proposal.time)
        .put("clinic", proposal.clinic)
        .put("order", proposal.order.toInt())
        .put("revision", base.revision)
        .put("base_order", base.order.toInt())
        .put("reason", reason.trim())
        .put("confirm", warning.isNotEmpty())
        .put("mutation_id", UUID.randomUUID().toString())
        .also { pending = it }

    /**
     * Parses the server's slot and history; the history rows are joined with a blank line between
     * them. If the parsed slot equals base, current stays null and rebase returns immediately;
     * otherwise rebase can adopt it.
     */
    fun inspect(o: JSONObject) {
        val live = Slot(o)
        val rows = o.getJSONArray("history")
        history = (0 until rows.length()).joinToString("\n\n") { rows.getString(it) }
        current = if (live == base) null else live
        checked = true
    }
}
