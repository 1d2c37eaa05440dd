package com.altatix.git

/**
 * One commit's share in a file's blame.
 */
data class GitBlame(
    val sha: String?,
    val author: String?,
    val time: Long?,
    val subject: String,
    val body: String,
    val lines: List<Int>,
)
