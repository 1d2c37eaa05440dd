/*
 * Holds one log record's sha, author, time, subject, body and file list.
 */
package com.altatix.git

data class GitLogEntry(
    val sha: String,
    val author: String,
    val time: Long,
    val subject: String,
    val body: String,
    val files: List<String>
)
