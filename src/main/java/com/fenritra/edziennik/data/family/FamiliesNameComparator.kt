/*
 * Sorts families alphabetically by name, ignoring case by lowercasing both names before comparing.
 */
package com.fenritra.edziennik.data.family

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class FamiliesNameComparator : Comparator<Family> {
    override fun compare(a: Family, b: Family) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
