package com.altatix.git

/**
 * A snapshot of a repo's recent commit history: the branch, the head and
 * the commits with their file changes.
 *
 * @property since the earliest time this history covers. `null` means the
 *   history has no lower bound, so it covers any [time] queried.
 */
data class GitHistory(
  public val branch: String?,
  public val head: String?,
  public val since: Long?,
  public val commits: List<GitCommit>,
) {
  /** True when this history reaches back at least as far as [time]. */
  public fun covers(time: Long?): Boolean =
    since == null || (time != null && time >= since)

  /**
   * Re-anchored at [time], keeping only commits at or after it. Requires
   * [covers]: a history cannot be extended further back than it was read.
   */
  public fun from(time: Long?): GitHistory {
    // Besides throwing IllegalArgumentException, passing this check means time is non-null
    // whenever it differs from since, so the time!! below cannot fail.
    require(covers(time)) {
      "This history starts at $since and cannot go back to $time"
    }
    // Same floor means the commits are already cut exactly there, so the
    // history is returned as is.
    return if (time == since) this else copy(since = time, commits = commits.filter { it.time >= time!! })
  }

  /**
   * Re-rooted to a subdirectory: every file path (current, old and
   * present-day) gets `dir` prefixed to it. An empty `dir` returns the
   * history unchanged.
   */
  public fun under(dir: String): GitHistory {
    if (dir.isEmpty()) return this
    // Makes exactly one trailing slash, so "src" and "src/" both give "src/".
    val prefix = dir.trimEnd('/') + "/"
    return copy(
      commits = commits.map { c ->
        c.copy(files = c.files.map { f ->
          f.copy(
            path = prefix + f.path,
            oldPath = f.oldPath?.let { prefix + it },
            pathNow = prefix + f.pathNow,
          )
        })
      },
    )
  }

  public companion object {
    /**
     * Union of several histories.
     *
     * - A single history is returned unchanged.
     * - Otherwise `since` is the minimum of all `since` values, or null
     *   when any history has a null `since`.
     * - `head` joins each history's head with "+" in input order, a
     *   missing head contributing an empty entry; it is null only when no
     *   history has a head.
     * - The branch is dropped and all commits are merged, newest first.
     */
    public fun merged(histories: List<GitHistory>): GitHistory {
      // Only this path keeps the branch.
      if (histories.size == 1) return histories.single()
      // An empty list also lands here, giving since null, head null and no commits: an unbounded,
      // empty history.
      val since = if (histories.any { it.since == null }) null
        else histories.mapNotNull { it.since }.minOrNull()
      // Heads "a", null and "b" give "a++b", which keeps each head's position.
      val head = if (histories.any { it.head != null }) histories.joinToString("+") { it.head ?: "" }
        else null
      return GitHistory(
        branch = null,
        head = head,
        since = since,
        commits = histories.flatMap { it.commits }.sortedByDescending { it.time },
      )
    }
  }
}
