package com.altatix.git.history

/**
 * One file's change in a commit, with its added and removed line counts.
 * [oldPath] is the previous path, if any; [pathNow] defaults to [path].
 */
data class GitFileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val binary: Boolean = false,
    val pathNow: String = path,
)
