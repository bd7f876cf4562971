/*
 * Checks the pure calendar and operations logic. It covers which days each CalMode shows and
 * loads, and how stepping moves the anchor. It covers how JSON windows parse or get rejected as
 * server_error. It also covers how events and operations are ordered, filtered and labelled.
 * `may16` is the anchor day for most cases.
 */
package ru.nornetia.vk.scanner

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CalendarRulesTest {
    private val may16 = LocalDate.of(2026, 5, 16)

    /**
     * `fail` throws an AssertionError, which the catch does not take, so a block that returns
     * normally fails the test. The trailing empty string only satisfies the return type.
     */
    private fun code(block: () -> Unit): String =
        try { block(); fail("no ApiException"); "" } catch (e: ApiException) { e.code }

    @Test
    fun windowsAndMovesFollowTheMode() {
        // `may16` is a Saturday, so its week runs from the Monday before to the Sunday after.
        val week = CalendarLogic.visibleDays(CalMode.WEEK, may16)
        assertEquals(LocalDate.of(2026, 5, 11) to LocalDate.of(2026, 5, 17), week.first() to week.last())
        // The month grid starts on the Monday before the 1st and here ends on the 31st, a Sunday:
        // five full weeks, 35 days.
        val month = CalendarLogic.visibleDays(CalMode.MONTH, may16)
        assertEquals(Triple(LocalDate.of(2026, 4, 27), LocalDate.of(2026, 5, 31), 35), Triple(month.first(), month.last(), month.size))
        // LIST shows 92 days from the anchor, and DAY shows only the anchor itself.
        assertEquals(92, CalendarLogic.visibleDays(CalMode.LIST, may16).size)
        assertEquals(listOf(may16), CalendarLogic.visibleDays(CalMode.DAY, may16))
        // A month step from the last day of January clamps to the last day of February. A week
        // step back moves seven days, and LIST does not move at all.
        assertEquals(LocalDate.of(2026, 2, 28), CalendarLogic.step(CalMode.MONTH, LocalDate.of(2026, 1, 31), true))
        assertEquals(LocalDate.of(2026, 5, 9), CalendarLogic.step(CalMode.WEEK, may16, false))
        assertEquals(may16, CalendarLogic.step(CalMode.LIST, may16, true))
        // MONTH loads 63 days, nine weeks, from the grid's first Monday, more than the 35 it
        // shows. LIST loads exactly the 92 days it shows, from the anchor.
        assertEquals(LocalDate.of(2026, 4, 27) to 63, CalendarLogic.loadFrom(CalMode.MONTH, may16) to CalendarLogic.loadDays(CalMode.MONTH))
        assertEquals(may16 to 92, CalendarLogic.loadFrom(CalMode.LIST, may16) to CalendarLogic.loadDays(CalMode.LIST))
        // A week crossing the new year names both months but only the later year.
        assertEquals("29 декабря – 4 января 2026", CalendarLogic.weekTitle(LocalDate.of(2025, 12, 31)))
    }

    @Test
    fun parseKeepsValidFieldsAndDaysSortEventsByMode() {
        val w = CalendarLogic.parse("""{"from":"2026-05-11","to":"2026-05-31","events":[
            {"id":"a","title":"Б","date":"2026-05-16","time_from":"10:00"},
            {"id":"b","title":"А","date":"2026-05-16","time_from":"9:00"},
            {"id":"c","title":"В","date":"2026-05-12","date_end":"2026-05-17"},
            {"id":"d","title":"Г","date":"2026-05-20","date_end":"2026-05-20"}]}""")
        // With no "generated" field the window's generated stays null. The second event's time
        // comes back empty, and the fourth, whose end equals its start, has no end date.
        assertEquals(null, w.generated)
        assertEquals(listOf("", null), listOf(w.events[1].timeFrom, w.events[3].dateEnd))
        assertEquals(listOf("b", "c", "a"), CalendarLogic.eventsOn(w, may16).map { it.id })
        assertEquals(listOf("a", "b", "c"), CalendarLogic.eventsOn(w, may16, CalMode.MONTH).map { it.id })
        // The ongoing event that began before the range is listed once, under the range's first
        // day. Days with nothing are left out, and the event after the range end is dropped.
        assertEquals(mapOf(LocalDate.of(2026, 5, 14) to listOf("c"), may16 to listOf("a", "b")),
            CalendarLogic.upcomingEvents(w, LocalDate.of(2026, 5, 14), LocalDate.of(2026, 5, 19)).mapValues { (_, e) -> e.map { it.id } })
        val c = w.events[2]
        // On its first day the multi-day event shows its whole span, in between only its end, and
        // on its last day its start.
        assertEquals(listOf("с 12.05 по 17.05", "до 17.05", "последний день (с 12.05)"),
            listOf(c.date, may16, c.lastDay).map { CalendarLogic.timeText(c, it) })
        // An end before the start, and an event missing its other fields, both fail as
        // server_error.
        assertEquals("server_error", code { CalendarLogic.parse("""{"from":"2026-05-11","to":"2026-05-10","events":[]}""") })
        assertEquals("server_error", code { CalendarLogic.parse("""{"from":"2026-05-11","to":"2026-05-31","events":[{"id":"x"}]}""") })
    }

    @Test
    fun opsParseSortAndFilter() {
        val w = OpsLogic.parse("""{"from":"2026-05-16","to":"2026-05-16","generated":"2026-05-16T08:00:00+03:00","ops":[
            {"op_id":"2","date":"2026-05-16","order":2,"clinic":"ГУТА","status":"запланирована","time":"09:30"},
            {"op_id":"n","date":"2026-05-16","order":null,"clinic":"ГУТА","status":"отменена","time":"08:00","schedule_revision":0},
            {"op_id":"1","date":"2026-05-16","order":1,"clinic":"Семейная","status":"перенесена","time":"09:30"}]}""")
        // The window counts as synced today when checked at the very instant it was generated.
        assertTrue(CalendarLogic.syncedToday(w, w.generated!!.toEpochMilli()))
        // Rows sort by order, and the row with a null order goes last.
        assertEquals(listOf("1", "2", "n"), OpsLogic.opsOn(w, may16).map { it.opId })
        // A schedule_revision of 0 parses as null.
        assertEquals(null, w.ops[1].scheduleRevision)
        // `applyTo` returns a nullable window. Each given field narrows the rows, so clinic alone
        // keeps the cancelled row too.
        assertEquals(listOf("2"), OpsFilter(clinic = "ГУТА", status = "запланирована").applyTo(w)!!.ops.map { it.opId })
        assertEquals(listOf("2", "n"), OpsFilter(clinic = "ГУТА").applyTo(w)!!.ops.map { it.opId })
        // Order 1 gets a word, and order 11 a numeral with a suffix.
        assertEquals(listOf("Операция · первая", "Операция · 11-я"), listOf(1, 11).map { OpsLogic.headLine(w.ops[2].copy(order = it)) })
        // The next operation: cancelled rows are skipped, equal times go to the lower order.
        assertEquals("1", upcoming(w.ops, "08:00")?.opId)
        assertEquals(null, upcoming(w.ops, "10:00"))
        assertEquals("1", upcomingOperation(w.ops)?.opId)
        // Order 0 and a missing op_id are both rejected as server_error.
        assertEquals("server_error", code { OpsLogic.parse("""{"from":"2026-05-16","to":"2026-05-16","ops":[{"op_id":"x","date":"2026-05-16","order":0}]}""") })
        assertEquals("server_error", code { OpsLogic.parse("""{"from":"2026-05-16","to":"2026-05-16","ops":[{"date":"2026-05-16"}]}""") })
    }
}
