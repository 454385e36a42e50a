/*
 * Orders task notes chronologically, oldest first, by comparing createdAt values in ascending
 * order.
 */
package com.fenritra.edziennik.data.family

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class NotesCreatedAtComparator : Comparator<TaskNote> {
    override fun compare(a: TaskNote, b: TaskNote) =
        compareValues(a.createdAt, b.createdAt)
}
