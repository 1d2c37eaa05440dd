/*
 * Orders blame entries newest first; an entry with no time counts as Long.MAX_VALUE, so it sorts
 * ahead of every timed entry.
 */
package com.altatix.git

import kotlin.comparisons.compareValues

internal class GitBlameTimeDescending : Comparator<GitBlame> {
    override fun compare(a: GitBlame, b: GitBlame): Int =
        compareValues(b.time ?: Long.MAX_VALUE, a.time ?: Long.MAX_VALUE)
}
