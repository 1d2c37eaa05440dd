package com.altatix.git

data class GitRevision(val rev: String, val sha: String?, val label: String) {
    /**
     * A null sha marks the working tree rather than a commit.
     */
    val isWorktree: Boolean get() = sha == null
}
