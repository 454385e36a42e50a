/*
 * Sorts family members by display name, ignoring case because both names are lowercased before the
 * comparison.
 */
package com.fenritra.edziennik.data.family

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class MembersDisplayNameComparator : Comparator<FamilyMember> {
    override fun compare(a: FamilyMember, b: FamilyMember) =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
