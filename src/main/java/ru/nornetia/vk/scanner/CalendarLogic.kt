/*
 * Builds the calendar screen's rules and captions, with every date taken in the Moscow zone. A
 * mode and an anchor date give the visible days through visibleDays, and step moves the anchor
 * between screens. loadFrom and loadDays choose the range to fetch. parse turns the server JSON
 * into a CalWindow, which eventsOn and upcomingEvents slice per day; timeText, whereText and
 * updatedText build the Russian labels. The object keeps no mutable state, only lookup tables and
 * the zone.
 */
package ru.nornetia.vk.scanner

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import org.json.JSONObject

/**
 * Чистые правила и разбор «Календаря»: какие дни показать, что загрузить
 * и что написать в подписях.
 */
object CalendarLogic {

    /** На сколько дней вперёд качаем кэш в режимах «День», «Неделя» и «Месяц». */
    const val WINDOW_DAYS = 63
    /** Окно режима «Список» в днях, считая от выбранного дня. */
    const val LIST_DAYS = 92

    /** Часовой пояс Москвы — все даты считаем по МСК. */
    val MSK: ZoneId = ZoneId.of("Europe/Moscow")

    /**
     * Indexed by dayOfWeek.value - 1, so the order must stay Monday first; WEEKDAYS_FULL follows
     * the same rule.
     */
    private val WEEKDAYS_SHORT = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс") // Mon..Sun → index 0..6
    private val WEEKDAYS_FULL = listOf(
        "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье",
    )
    /**
     * Genitive month names, indexed by monthValue - 1, so January must stay first.
     */
    private val MONTHS_GEN = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )

    /** Сегодня по московскому времени на момент [nowMs]. */
    fun today(nowMs: Long = System.currentTimeMillis()): LocalDate =
        Instant.ofEpochMilli(nowMs).atZone(MSK).toLocalDate()

    /** Понедельник недели для переданной даты. */
    fun mondayOf(d: LocalDate): LocalDate {
        val dow = d.dayOfWeek.value // Mon=1..Sun=7
        // Example: Sunday 17 May 2026 has dow 7, so 6 days are subtracted, giving Monday 11 May.
        return d.minusDays((dow - DayOfWeek.MONDAY.value).toLong())
    }

    /**
     * Дни видимого окна для режима, в порядке возрастания. Месяц — пн..вс
     * всех недель, которые его покрывают; неделя — пн..вс; список —
     * [LIST_DAYS] дней начиная с [anchor].
     */
    fun visibleDays(mode: CalMode, anchor: LocalDate): List<LocalDate> {
        val firstDay: LocalDate
        val lastDay: LocalDate
        // DAY and LIST return early, so firstDay and lastDay are assigned only in WEEK and MONTH,
        // which Kotlin's definite-assignment check accepts.
        when (mode) {
            CalMode.DAY -> return listOf(anchor)
            CalMode.LIST -> return (0 until LIST_DAYS).map { anchor.plusDays(it.toLong()) }
            CalMode.WEEK -> {
                val monday = mondayOf(anchor)
                firstDay = monday
                lastDay = monday.plusDays(6)
            }
            CalMode.MONTH -> {
                firstDay = mondayOf(anchor.withDayOfMonth(1))
                // Example for May 2026: 1 May is a Friday, so the grid starts on Monday 27 April.
                // 31 May is a Sunday, so the grid ends that day, giving five full weeks of 35
                // cells.
                lastDay = mondayOf(anchor.withDayOfMonth(anchor.lengthOfMonth())).plusDays(6)
            }
        }
        // Iterating epoch-day numbers inclusively yields every consecutive date from firstDay to
        // lastDay.
        return (firstDay.toEpochDay()..lastDay.toEpochDay()).map { LocalDate.ofEpochDay(it) }
    }

    /**
     * Сдвиг якоря на один шаг: день ±1 день, неделя ±1 неделя, месяц ±1 месяц;
     * в режиме списка якорь не меняется.
     */
    fun step(mode: CalMode, anchor: LocalDate, forward: Boolean): LocalDate {
        val d = if (forward) 1L else -1L
        return when (mode) {
            CalMode.DAY -> anchor.plusDays(d)
            CalMode.WEEK -> anchor.plusWeeks(d)
            // plusMonths clamps the day of month, so 31 January steps forward to 28 February 2026,
            // and stepping back then gives 28 January.
            CalMode.MONTH -> anchor.plusMonths(d)
            CalMode.LIST -> anchor
        }
    }

    /** С какой даты качать кэш под режим: список — с выбранного дня, остальные — с пн видимой сетки. */
    fun loadFrom(mode: CalMode, anchor: LocalDate): LocalDate =
        if (mode == CalMode.LIST) anchor else mondayOf(visibleDays(mode, anchor).first())

    /** На сколько дней вперёд качать кэш под режим. */
    fun loadDays(mode: CalMode): Int = if (mode == CalMode.LIST) LIST_DAYS else WINDOW_DAYS

    /**
     * Режим «Список»: события от [start] до [end], разбитые по дням — только дни
     * с событиями, по возрастанию; событие попадает в день своего начала, а
     * начавшееся раньше диапазона — в его первый день. Пустой диапазон → карта пустая.
     */
    fun upcomingEvents(window: CalWindow, start: LocalDate, end: LocalDate): Map<LocalDate, List<CalEvent>> {
        // Clamps the requested range to the range the server window covers; with no overlap, from
        // ends up after to and the result is empty.
        val from = maxOf(start, window.from)
        val to = minOf(end, window.to)
        if (from > to) return emptyMap()
        // Keeps events that overlap [from, to] and keys each by max(start, from). Example: an
        // event from 10 to 20 May with from = 15 May is listed under 15 May. false sorts before
        // true, so timed events come first, and time strings sort correctly because parse keeps
        // only zero-padded HH:mm.
        return window.events
            .filter { it.lastDay >= from && it.date <= to }
            .groupBy { maxOf(it.date, from) }
            .toSortedMap()
            .mapValues { (_, events) ->
                events.sortedWith(
                    compareBy({ it.timeFrom.isEmpty() }, { it.timeFrom }, { it.title }),
                )
            }
    }

    /**
     * Разбор ответа календаря. Битое/несовместимое → [ApiException].
     */
    fun parse(raw: String): CalWindow {
        // Any failure other than ApiException, such as a missing key, bad JSON or a bad ISO date,
        // is turned into ApiException("server_error", 200).
        try {
            val root = JSONObject(raw)
            // getString throws on a missing key, and LocalDate.parse expects yyyy-MM-dd; either
            // failure ends in the catch below.
            val from = LocalDate.parse(root.getString("from"))
            val to = LocalDate.parse(root.getString("to"))
            if (to.isBefore(from)) throw ApiException("server_error", 200)

            // An absent or unparsable "generated" becomes null instead of failing the parse.
            // updatedText then reports an unknown time, and syncedToday returns false.
            val generated = root.optString("generated", "").ifEmpty { null }?.let {
                try {
                    OffsetDateTime.parse(it).toInstant()
                } catch (e: DateTimeParseException) {
                    null
                }
            }

            val arr = root.getJSONArray("events")
            val events = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing "date" reads as an empty string, which LocalDate.parse rejects, so one
                // bad event fails the whole response.
                val date = LocalDate.parse(o.optStr("date"))
                // A date_end on or before the start date is dropped. A non-null dateEnd therefore
                // always means a multi-day event, which timeText relies on.
                val dateEnd = o.optStr("date_end").ifEmpty { null }
                    ?.let(LocalDate::parse)
                    ?.takeIf { it.isAfter(date) } // конец не позже начала = однодневное
                CalEvent(
                    id = o.optStr("id"),
                    kind = o.optStr("kind"),
                    kindT = o.optStr("kind_t"),
                    title = o.optStr("title"),
                    date = date,
                    dateEnd = dateEnd,
                    timeFrom = o.optStr("time_from").takeIf { TIME.matches(it) } ?: "",
                    timeTo = o.optStr("time_to").takeIf { TIME.matches(it) } ?: "",
                    clinic = o.optStr("clinic"),
                    clinicT = o.optStr("clinic_t"),
                    place = o.optStr("place"),
                    note = o.optStr("note"),
                    label = o.optStr("label"),
                    labelT = o.optStr("label_t"),
                )
            }
            return CalWindow(from, to, generated, events)
        } catch (e: ApiException) {
            // Rethrows the same instance so the generic handler below does not wrap it again.
            throw e
        } catch (e: Exception) {
            throw ApiException("server_error", 200)
        }
    }

    /**
     * Missing keys read as an empty string instead of throwing.
     */
    private fun JSONObject.optStr(key: String): String = optString(key, "")
    /**
     * Hours must be two digits, so plain string comparison orders the times.
     */
    private val TIME = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")

    /**
     * События, идущие в день [day], сортировка:
     *  • день / неделя — сначала события без времени, потом со временем по возрастанию;
     *  • месяц — сначала со временем по возрастанию, потом без времени;
     * затем по названию.
     */
    fun eventsOn(w: CalWindow, day: LocalDate, mode: CalMode = CalMode.DAY): List<CalEvent> =
        w.events
            .filter { e -> !day.isBefore(e.date) && !day.isAfter(e.lastDay) }
            .sortedWith(
                if (mode == CalMode.MONTH) {
                    // false sorts before true: in month mode, timed events come before untimed
                    // ones.
                    compareBy<CalEvent> { it.timeFrom.isEmpty() }.thenBy { it.timeFrom }.thenBy { it.title }
                } else {
                    // The reversed key puts untimed events, including all multi-day ones, above
                    // timed events.
                    compareBy<CalEvent> { it.timeFrom.isNotEmpty() }.thenBy { it.timeFrom }.thenBy { it.title }
                },
            )

    // ── Человеческие подписи ───────────────────────

    /** «суббота, 16 мая». */
    fun dayTitle(d: LocalDate): String =
        "${WEEKDAYS_FULL[d.dayOfWeek.value - 1]}, ${d.dayOfMonth} ${MONTHS_GEN[d.monthValue - 1]}"

    /** «сб 16.05» — короткий день недели + дата. */
    fun dayShort(d: LocalDate): String =
        "${WEEKDAYS_SHORT[d.dayOfWeek.value - 1]} ${dm(d)}"

    /**
     * Подпись недели: «11–17 мая 2026», а если неделя захватывает два месяца —
     * «27 апреля – 3 мая 2026». Год берётся по воскресенью.
     */
    fun weekTitle(anchor: LocalDate): String {
        val m = mondayOf(anchor)
        // The year comes from Sunday. Example: the week of 29 December 2025 is shown as "29
        // декабря – 4 января 2026".
        val s = m.plusDays(6)
        return if (m.month == s.month) {
            "${m.dayOfMonth}–${s.dayOfMonth} ${MONTHS_GEN[s.monthValue - 1]} ${s.year}"
        } else {
            "${m.dayOfMonth} ${MONTHS_GEN[m.monthValue - 1]} – ${s.dayOfMonth} ${MONTHS_GEN[s.monthValue - 1]} ${s.year}"
        }
    }

    /** «16.05» — компактная дата без года. */
    fun dm(d: LocalDate): String = "%02d.%02d".format(d.dayOfMonth, d.monthValue)

    /**
     * Время события для конкретного [day]:
     *  • многодневный: «с … по …» в первый день, «последний день (с …)» в
     *    последний, «до …» в остальные;
     *  • однодневный: «час–час» / «с час» / «весь день».
     */
    fun timeText(e: CalEvent, day: LocalDate): String = when {
        // A multi-day event is labelled by comparing the day to its first and last day. Any other
        // day, even one outside the range, gets the "до" form.
        e.dateEnd != null -> when (day) {
            e.date -> "с ${dm(e.date)} по ${dm(e.lastDay)}"
            e.lastDay -> "последний день (с ${dm(e.date)})"
            else -> "до ${dm(e.lastDay)}"
        }
        // A timeTo without a timeFrom falls through to "весь день".
        e.timeFrom.isNotEmpty() && e.timeTo.isNotEmpty() -> "${e.timeFrom}–${e.timeTo}"
        e.timeFrom.isNotEmpty() -> "с ${e.timeFrom}"
        else -> "весь день"
    }

    /**
     * Строка «где»: клиника, затем место, через « · ». Место отбрасываем, если
     * по буквам и цифрам оно — начало названия клиники.
     */
    fun whereText(e: CalEvent): String {
        // Example: clinicT "Клиника на Ленина, 5" and place "клиника на Ленина" reduce to
        // "клиниканаленина5" and "клиниканаленина", so the place is dropped.
        val place = e.place.takeUnless { e.clinicT.isNotBlank() && letters(e.clinicT).startsWith(letters(e.place)) }
            .orEmpty()
        // Blank parts are removed before joining, so no stray separator appears; if both are
        // blank, the result is an empty string.
        return listOf(e.clinicT, place).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /** Только строчные буквы/цифры — для сравнения префиксов места и клиники. */
    private fun letters(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /** «обновлено …» с моментом загрузки либо «время загрузки неизвестно». */
    fun updatedText(generated: Instant?, nowMs: Long = System.currentTimeMillis()): String =
        when {
            // A non-null moment is formatted by the Instant overload of timeText below.
            generated == null -> "время загрузки неизвестно"
            else -> "обновлено ${timeText(generated, nowMs)}"
        }

    /** Момент по МСК: сегодня → «в чч:мм», иначе «дд.мм в чч:мм». */
    fun timeText(instant: Instant, nowMs: Long): String {
        val z = instant.atZone(MSK)
        val time = "%02d:%02d".format(z.hour, z.minute)
        // Compares Moscow calendar dates. Example: 21:30 UTC on 15 May is 00:30 MSK on 16 May, so
        // if today is 16 May the result is "в 00:30".
        return if (z.toLocalDate() == today(nowMs)) "в $time"
        else "${dm(z.toLocalDate())} в $time"
    }

    /** Кэш загружен сегодня по МСК. */
    fun syncedToday(w: CalWindow, nowMs: Long = System.currentTimeMillis()): Boolean =
        w.generated?.atZone(MSK)?.toLocalDate() == today(nowMs)
}
