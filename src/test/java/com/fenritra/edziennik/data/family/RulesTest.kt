/*
 * Checks by example that Recurrence.nextDue steps a due time by a named interval, and that
 * Reminders moves minute offsets to and from a comma string and a label.
 */
package com.fenritra.edziennik.data.family

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    /**
     * Months are 1-based here, and Calendar's are 0-based. clear() zeroes seconds and
     * milliseconds, so each time is exactly 17:30 local.
     */
    private fun at(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, 17, 30) }.timeInMillis

    @Test
    fun nextDueByRecurrence() {
        assertEquals(at(2030, 3, 2), Recurrence.nextDue(at(2030, 3, 1), "DAILY"))
        assertEquals(at(2030, 3, 8), Recurrence.nextDue(at(2030, 3, 1), "weekly"))
        assertEquals(at(2030, 4, 1), Recurrence.nextDue(at(2030, 3, 1), "MONTHLY"))
        // Jan 31 plus a month is expected to clamp to Feb 28, or to Feb 29 in the leap year 2028.
        assertEquals(at(2030, 2, 28), Recurrence.nextDue(at(2030, 1, 31), "MONTHLY"))
        assertEquals(at(2028, 2, 29), Recurrence.nextDue(at(2028, 1, 31), "MONTHLY"))
        assertNull(Recurrence.nextDue(at(2030, 3, 1), "NONE"))
        assertNull(Recurrence.nextDue(at(2030, 3, 1), "YEARLY"))
    }

    @Test
    fun remindersNormaliseAndLabel() {
        // Blanks, non-numbers, negatives and duplicates are dropped, and the rest sort ascending.
        assertEquals(listOf(10, 60), Reminders.parse(" 60,10, x,-5,10"))
        assertEquals(emptyList<Int>(), Reminders.parse(null))
        assertEquals("10,60", Reminders.serialize(listOf(60, 10, 10, -1)))
        assertEquals("0,10,60", Reminders.serialize(Reminders.parse("60,0,10,60")))
        val labels = listOf(0, 60, 20160, 4320, 180, 25).map { Reminders.label(it) }
        assertEquals(listOf("W momencie terminu", "1 godzinę przed", "2 tyg. przed", "3 dni przed", "3 godz. przed", "25 min przed"), labels)
    }
}
