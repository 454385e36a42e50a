/*
 * Parses recurrence names without regard to case, falling back to NONE, and computes an
 * occurrence's next due time by adding one day, week or month in the default time zone.
 */
package com.fenritra.edziennik.data.family

import java.util.Calendar

enum class Recurrence(val label: String) {
    NONE("Nie powtarza się"),
    DAILY("Codziennie"),
    WEEKLY("Co tydzień"),
    MONTHLY("Co miesiąc");

    companion object {
        fun from(s: String?): Recurrence = entries.firstOrNull { it.name == s?.uppercase() } ?: NONE

        /** Wyznacz kolejny termin dla zadania cyklicznego. Null = nie powtarza się. */
        fun nextDue(dueAt: Long, recurrence: String): Long? {
            val r = from(recurrence)
            if (r == NONE) return null
            val c = Calendar.getInstance().apply { timeInMillis = dueAt }
            when (r) {
                DAILY -> c.add(Calendar.DAY_OF_YEAR, 1)
                WEEKLY -> c.add(Calendar.WEEK_OF_YEAR, 1)
                // Calendar clamps the day of month, so a due date on 31 January moves to the last
                // day of February.
                MONTHLY -> c.add(Calendar.MONTH, 1)
                NONE -> return null
            }
            return c.timeInMillis
        }
    }
}
