/*
 * Orders JGit refs by their full name, in ascending order.
 */
package com.altatix.git

import kotlin.comparisons.compareValues
import org.eclipse.jgit.lib.Ref

internal class GitRefNameComparator : Comparator<Ref> {
    override fun compare(a: Ref, b: Ref): Int = compareValues(a.name, b.name)
}
