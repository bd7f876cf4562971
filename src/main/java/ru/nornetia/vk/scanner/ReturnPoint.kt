/*
 * Serializes a UI return point to JSON, tagged with a hash of owner and scope and with a
 * timestamp. decode accepts it only when the tag matches, it is fresh, and the devices rules hold.
 * encode and decode share stamp, so a point written under one owner and scope never decodes under
 * another. decode yields null instead of throwing.
 */
package ru.nornetia.vk.scanner

import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONObject

/** Точка возврата в интерфейс, сохраняемая в JSON с меткой владельца и области. */
data class ReturnPoint(
    val pane: Pane,
    val calendar: CalendarPosition? = null,
    val devices: Boolean = false,
) {
    /**
     * When devices is set, require throws IllegalArgumentException unless scope is "chief", there
     * is no calendar, and the pane is TODAY or MORE.
     */
    fun encode(owner: String, scope: String, timestamp: Long): String = JSONObject()
        .put("key", stamp(owner, scope))
        .put("at", timestamp)
        .put("pane", pane.name)
        .apply {
            if (devices) {
                require(scope == "chief")
                require(calendar == null)
                require(pane == Pane.TODAY || pane == Pane.MORE)
                put("devices", true)
            }
            calendar?.let {
                put("feed", it.feed.name)
                    .put("mode", it.mode.name)
                    .put("day", it.selectedDay.toString())
            }
        }
        .toString()

    companion object {
        // Gives 64 lowercase hex characters of SHA-256 over the owner and scope joined with a
        // fixed prefix.
        private fun stamp(owner: String, scope: String) =
            MessageDigest.getInstance("SHA-256")
                .digest("mir-nav-v1|$owner|$scope".toByteArray())
                .joinToString("") { "%02x".format(it) }

        // runCatching turns every failure into null: oversized input, bad JSON, missing keys,
        // unknown enum names or a failed require.
        fun decode(raw: String, owner: String, scope: String, now: Long): ReturnPoint? = runCatching {
            require(raw.length <= 512 && owner.isNotBlank())
            val j = JSONObject(raw)
            require(j.getString("key") == stamp(owner, scope))
            // Точка действительна не дольше 30 минут.
            require(now - j.getLong("at") in 0..30 * 60_000L)
            // A FILES pane is never restored.
            val pane = Pane.valueOf(j.getString("pane")).also { require(it != Pane.FILES) }
            // The presence of "feed" alone decides whether there is a calendar, and then "day" and
            // "mode" must also be present.
            val calendar = if (!j.has("feed")) null else {
                val day = LocalDate.parse(j.getString("day"))
                require(day.year in 1900..2200)
                CalendarPosition(
                    Feed.valueOf(j.getString("feed")),
                    CalMode.valueOf(j.getString("mode")),
                    day,
                )
            }
            // Only a JSON boolean true counts. The string "true" reads as false.
            val devices = j.opt("devices") == true
            // Repeats encode's devices checks for JSON that encode did not produce. Here && binds
            // tighter than ||.
            require(!devices || scope == "chief" && calendar == null && pane in
                setOf(Pane.TODAY, Pane.MORE))
            ReturnPoint(pane, calendar, devices)
        }.getOrNull()
    }
}
