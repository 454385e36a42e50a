/*
 * Orders tasks by due time ascending; a null dueAt counts as Long.MAX_VALUE, so undated tasks sort
 * last.
 */
package com.fenritra.edziennik.data.family

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class PrivateTasksDueAtComparator : Comparator<SchoolTask> {
    override fun compare(a: SchoolTask, b: SchoolTask): Int =
        compareValues(a.dueAt ?: Long.MAX_VALUE, b.dueAt ?: Long.MAX_VALUE)
}
