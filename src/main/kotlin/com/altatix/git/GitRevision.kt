package com.altatix.git

/**
 * A commit, or the working tree when [sha] is null.
 */
data class GitRevision(val rev: String, val sha: String?, val label: String) {
    /**
     * Derived from sha on each read, so it can never disagree with it.
     */
    val isWorktree: Boolean get() = sha == null
}
