package com.altatix.git

/**
 * Equality compares every field, including body and the files list.
 */
data class GitLogEntry(
    val sha: String,
    val author: String,
    val time: Long,
    val subject: String,
    val body: String,
    val files: List<String>,
)
