/*
 * Holds one commit's metadata and per-file changes, and derives merge status and total added and
 * removed line counts from them.
 */
package com.altatix.git

/**
 * When not given, authored falls back to time.
 */
data class GitCommit(
    val sha: String,
    val author: String,
    val email: String,
    val time: Long,
    val subject: String,
    val parents: List<String>,
    val mainline: Boolean,
    val files: List<GitFileChange>,
    val authored: Long = time,
    val offsetMinutes: Int = 0,
    val footer: List<String> = emptyList(),
    val bodyLines: Int = 0,
) {
    /**
     * Only two or more parents make a merge, so a root commit with none is not one.
     */
    val merge: Boolean get() = parents.size > 1
    /**
     * A commit with an empty file list reports zero.
     */
    val added: Int get() = files.sumOf { it.added }
    val removed: Int get() = files.sumOf { it.removed }
}
