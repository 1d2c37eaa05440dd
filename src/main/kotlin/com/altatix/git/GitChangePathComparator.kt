/*
 * Orders changes by their path in ascending natural order.
 */
package com.altatix.git

import kotlin.comparisons.compareValues

internal class GitChangePathComparator : Comparator<GitChange> {
    override fun compare(a: GitChange, b: GitChange): Int = compareValues(a.path, b.path)
}
