/*
 * Orders board notes newest first by swapping the arguments to compareValues on createdAt.
 */
package com.fenritra.edziennik.data.family

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class BoardNotesCreatedAtDescComparator : Comparator<BoardNote> {
    override fun compare(a: BoardNote, b: BoardNote) = compareValues(b.createdAt, a.createdAt)
}
