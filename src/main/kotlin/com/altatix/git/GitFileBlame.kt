package com.altatix.git

/**
 * Per-line commit attribution for one file at [head].
 * [lines] holds indexes into [commits].
 */
class GitFileBlame(
    val head: String,
    val commits: List<GitBlame>,
    val lines: IntArray,
) {
    /** This blame relabelled to [head]; [commits] and [lines] are shared, only the commit id changes. */
    fun at(head: String): GitFileBlame = GitFileBlame(head, commits, lines)

}
