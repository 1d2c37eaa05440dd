package com.altatix.git.blame

/**
 * One commit's blame: the commit's sha, author, time, subject and body, and the 1-based
 * line numbers it blamed.
 */
data class GitBlame(
    val sha: String?,
    val author: String?,
    val time: Long?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)
