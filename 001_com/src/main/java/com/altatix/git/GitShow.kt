package com.altatix.git

/** a commit: meta + a file's [path] and its [diff], which may be null */
data class GitShow(
    val sha: String,
    val author: String,
    val time: Long,
    val subject: String,
    val body: String,
    val path: String,
    val diff: String?,
    val tooLarge: Boolean = false,
)
