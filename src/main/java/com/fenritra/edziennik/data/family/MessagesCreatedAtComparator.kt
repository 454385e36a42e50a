/*
 * Orders family messages oldest first by comparing their createdAt values in ascending order.
 */
package com.fenritra.edziennik.data.family

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class MessagesCreatedAtComparator : Comparator<FamilyMessage> {
    override fun compare(a: FamilyMessage, b: FamilyMessage) = compareValues(a.createdAt, b.createdAt)
}
