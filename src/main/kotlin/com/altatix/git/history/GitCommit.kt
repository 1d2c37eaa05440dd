package com.altatix.git.history

/**
 * One commit in the Git history view, with the per-file changes it made ([files]).
 */
data class GitCommit(
    val sha: String,
    val author: String,
    val email: String,
    val time: Long,
    val subject: String,
    /** Parent shas: more than one marks a merge. */
    val parents: List<String>,
    val mainline: Boolean,
    /** Per-file changes for this commit. */
    val files: List<GitFileChange>,
    /** Defaults to [time]. */
    val authored: Long = time,
    /** UTC offset in minutes; 0 by default. */
    val offsetMinutes: Int = 0,
    val footer: List<String> = emptyList(),
    val bodyLines: Int = 0,
) {
    /**
     * A root commit with no parents is not a merge.
     */
    val merge: Boolean get() = parents.size > 1
    /**
     * Recomputed from [files] on each access, so a commit with no files gives 0.
     */
    val added: Int get() = files.sumOf { it.added }
    val removed: Int get() = files.sumOf { it.removed }
}
