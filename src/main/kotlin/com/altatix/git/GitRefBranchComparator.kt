/*
 * Puts the ref named current ahead of the others, but only when kind is "branch"; every other pair
 * compares equal, so any other ordering has to come from a chained comparator.
 */
package com.altatix.git

import kotlin.comparisons.compareValues

internal class GitRefBranchComparator(
    private val current: String,
    private val kind: String
) : Comparator<GitRefInfo> {
    override fun compare(a: GitRefInfo, b: GitRefInfo): Int {
        val currentA = a.name == current && kind == "branch"
        val currentB = b.name == current && kind == "branch"
        // The arguments are swapped so that a true flag sorts first: if a is current,
        // compareValues(false, true) returns a negative value.
        return compareValues(currentB, currentA) // current branch first
    }
}
