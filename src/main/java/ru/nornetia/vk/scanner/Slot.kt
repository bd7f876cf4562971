/*
 * Appointment slot built from server JSON; the ISO date is reformatted on construction and parsed
 * back by day, which valid relies on.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate
import org.json.JSONObject

/** Окно записи. Дата в JSON приходит в ISO, в слоте хранится в формате fmt. */
data class Slot(val date: String, val time: String, val clinic: String, val order: String, val revision: Int) {

    /**
     * A missing key makes getString or getInt throw; order is kept as text, e.g. 7 becomes "7".
     */
    constructor(o: JSONObject) : this(
        date = LocalDate.parse(o.getString("date")).format(fmt),
        time = o.getString("time"),
        clinic = o.getString("clinic"),
        order = o.getInt("order").toString(),
        revision = o.getInt("revision"),
    )

    val day: LocalDate? get() = runCatching { LocalDate.parse(date, fmt) }.getOrNull()

    /**
     * Empty time passes; otherwise HH:mm from 00:00 to 23:59, so 9:05 fails.
     */
    val valid: Boolean get() =
        day != null && (time.isEmpty() || Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]").matches(time))
            && clinics.containsKey(clinic) && (order.toIntOrNull() ?: 0) > 0

    fun summary(): String {
        val t = if (time.isBlank()) "без времени" else time
        return "$date · $t · ${clinics[clinic] ?: clinic} · № $order"
    }
}
