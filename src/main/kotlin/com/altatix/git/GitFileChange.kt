package com.altatix.git

/**
 * GitCommit sums added and removed over its files for its totals.
 */
data class GitFileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val binary: Boolean = false,
    /** Current path of the file. Equals [path] unless given. */
    val pathNow: String = path,
)
