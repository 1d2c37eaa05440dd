/*
 * Breaks ties left by the wrapped comparator by ref time, with the newest first.
 */
package com.altatix.git

import kotlin.comparisons.compareValues

internal class GitRefTimeComparator(
    private val previous: Comparator<GitRefInfo>
) : Comparator<GitRefInfo> {
    override fun compare(a: GitRefInfo, b: GitRefInfo): Int = when (val compare = previous.compare(a, b)) {
        // compareValues treats null as smallest, so with the arguments reversed, refs without a
        // time sort last.
        0 -> compareValues(b.time, a.time) // newest first
        else -> compare
    }
}
