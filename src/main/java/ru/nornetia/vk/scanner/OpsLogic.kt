/*
 * Turns a server JSON reply into a CalWindow and builds display strings for operation cards. parse
 * validates the dates, each operation's op_id and order, and turns any other failure into
 * ApiException("server_error", 200), while ApiExceptions raised inside pass through unchanged.
 * opsOn keeps one day's operations and sorts orders 2, null, 1 into 1, 2, null, because false
 * sorts before true. headLine, whereLine and oneLine join the non-blank parts with " · " and use
 * orderText for the order number.
 */
package ru.nornetia.vk.scanner

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import org.json.JSONObject

// Разбор присланного сервером списка операций и строки для карточки операции.
object OpsLogic {

    /**
     * Index n−1 holds the word for order n, so the list covers orders 1 through 10.
     */
    private val ORDER_WORDS = listOf(
        "первая","вторая","третья","четвёртая","пятая","шестая","седьмая","восьмая","девятая","десятая",
    )

    fun parse(raw: String): CalWindow {
        try {
            val root = JSONObject(raw)
            // Dates must be in ISO yyyy-MM-dd form. A missing key or a bad format falls to the
            // generic catch and becomes server_error.
            val from = LocalDate.parse(root.getString("from"))
            val to = LocalDate.parse(root.getString("to"))
            // Окно, где to раньше from, считается ошибкой сервера.
            if (to.isBefore(from)) throw ApiException("server_error", 200)

            // An absent or empty generated value gives no timestamp. A present value must carry an
            // offset, because OffsetDateTime.parse rejects plain local times.
            val generated = root.optString("generated").takeIf { it.isNotEmpty() }
            val generatedInstant = generated?.let {
                // Кривое значение → без метки времени, разбор не падает.
                try {
                    OffsetDateTime.parse(it).toInstant()
                } catch (_: DateTimeParseException) {
                    null
                }
            }

            val arr = root.getJSONArray("ops")

            // One malformed element aborts the whole parse; bad operations are never skipped one
            // by one.
            val ops = (0 until arr.length()).map { index ->
                val o = arr.getJSONObject(index)
                val opId = o.optionalString("op_id")
                // Без op_id строку не строим.
                if (opId.isBlank()) throw ApiException("server_error", 200)
                // A missing date becomes an empty string, which LocalDate.parse rejects, so every
                // op needs a date. An absent, non-numeric or non-positive schedule_revision
                // becomes null and does not fail.
                CalOp(
                    opId = opId,
                    date = LocalDate.parse(o.optionalString("date")),
                    order = when {
                        // order must be a JSON number of at least 1. For example, 2 stays 2 and
                        // 2.7 truncates to 2, while 0, -1 or the string "2" throw server_error.
                        !o.has("order") || o.isNull("order") -> null
                        else -> (o.get("order") as? Number)?.toInt()?.takeIf { it >= 1 }
                            ?: throw ApiException("server_error", 200)
                    },
                    clinic = o.optionalString("clinic"),
                    volume = o.optionalString("volume"),
                    pay = o.optionalString("pay"),
                    status = o.optionalString("status"),
                    statusNote = o.optionalString("status_note"),
                    surname = o.optionalString("surname"),
                    initials = o.optionalString("initials"),
                    time = o.optionalString("time"),
                    clinicId = o.optionalString("clinic_id"),
                    scheduleRevision = (o.opt("schedule_revision") as? Number)?.toInt()?.takeIf { it > 0 },
                )
            }

            return CalWindow(
                from = from,
                to = to,
                generated = generatedInstant,
                // Событий этот ответ не несёт.
                events = emptyList(),
                ops = ops,
            )
        } catch (e: ApiException) {
            // Caught first so these errors reach the caller unchanged instead of passing through
            // the catch-all below.
            throw e
        } catch (_: Exception) {
            // Любое кривое тело ответа — server_error.
            throw ApiException("server_error", 200)
        }
    }

    // null и отсутствующий ключ дают пустую строку.
    private fun JSONObject.optionalString(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    /**
     * Операции в дне: с заданным порядком — по номеру, без порядка — в конце.
     */
    fun opsOn(w: CalWindow, day: LocalDate): List<CalOp> =
        w.ops.filter { it.date == day }
            .sortedWith(compareBy({ it.order == null }, { it.order ?: 0 }))

    // Порядковое слово для 1..10, иначе «n-я».
    fun orderText(n: Int): String =
        ORDER_WORDS.getOrNull(n - 1) ?: "$n-я"

    // «Операция · вторая»; без порядка — просто «Операция».
    fun headLine(op: CalOp): String =
        listOfNotNull("Операция", op.order?.let { orderText(it) }).joinToString(" · ")

    // Время · клиника · оплата, без пустых полей.
    fun whereLine(op: CalOp): String =
        listOf(op.time, op.clinic, op.pay).filter { it.isNotBlank() }.joinToString(" · ")

    // Все непустые поля операции одной строкой.
    fun oneLine(op: CalOp): String =
        listOf(
            op.clinic,
            op.order?.let { orderText(it) } ?: "",
            op.person,
            op.volume,
            op.pay,
            op.status,
        ).filter { it.isNotBlank() }.joinToString(" · ")

    // Смена расписания: only a planned or moved operation with an id, a known schedule revision
    // and an order (what ScheduleDraft needs); CalendarScreen and StaffActivity both ask here.
    fun reschedulable(op: CalOp): Boolean = op.opId.isNotBlank() && op.scheduleRevision != null &&
        op.order != null && op.status in setOf(PLANNED, MOVED)

    // Значения статуса операции.
    const val PLANNED = "запланирована"
    const val DONE = "выполнена"
    const val MOVED = "перенесена"
    const val CANCELLED = "отменена"
}
