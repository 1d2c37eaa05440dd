package com.altatix.git.history

/**
 * An immutable [GitCommit] list together with the branch, head and the oldest
 * time it covers. A null [since] covers everything the repository has.
 */
data class GitHistory(
    val branch: String?,
    /** The ref the walk started from. */
    val head: String?,
    /** Oldest commit time covered, or null for the whole history. */
    val since: Long?,
    val commits: List<GitCommit>,
) {
    /** Whether the history reaches back to [time]; null = all time. */
    fun covers(time: Long?): Boolean = since == null || (time != null && time >= since)

    /** The same history, narrowed to the commits at or after [time]. */
    fun from(time: Long?): GitHistory {
        require(covers(time)) { "This history starts at $since and cannot go back to $time" }
        if (time == since) return this
        // The !! cannot fail: a null time passes the check only when since is null, and then time
        // == since returned above.
        return copy(since = time, commits = commits.filter { it.time >= time!! })
    }

    /**
     * Re-roots every path under [dir], so a walk started inside a subdirectory reports
     * repository-relative paths.
     */
    fun under(dir: String): GitHistory {
        // An empty dir would otherwise prefix every path with "/".
        if (dir.isEmpty()) return this
        // Both "src" and "src/" give the prefix "src/".
        val prefix = dir.trimEnd('/') + "/"
        fun String.rebase() = prefix + this
        return copy(commits = commits.map { commit ->
            commit.copy(files = commit.files.map { change ->
                change.copy(
                    path = change.path.rebase(),
                    oldPath = change.oldPath?.rebase(),
                    pathNow = change.pathNow.rebase(),
                )
            })
        })
    }

    companion object {
        /**
         * Combines histories: heads joined with "+", the earliest [since] (null if any
         * history covers all time), and all commits newest first.
         */
        fun merge(histories: List<GitHistory>): GitHistory {
            // A single history is returned as is, keeping its branch. An empty list yields a
            // null-head, all-time history with no commits.
            if (histories.size == 1) return histories.single()
            // A null head among others becomes an empty segment, so heads a, null, b give "a++b".
            // Commits are not deduplicated.
            return GitHistory(
                branch = null,
                head = histories.takeIf { it.any { h -> h.head != null } }?.joinToString("+") { it.head.orEmpty() },
                since = if (histories.any { it.since == null }) null else histories.mapNotNull { it.since }.minOrNull(),
                commits = histories.flatMap { it.commits }.sortedByDescending { it.time },
            )
        }
    }
}
