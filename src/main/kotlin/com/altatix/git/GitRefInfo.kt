/*
 * Holds one ref's name, kind and commit sha, with an optional subject and time.
 */
package com.altatix.git

data class GitRefInfo(
    val name: String,
    val kind: String,
    val sha: String,
    val subject: String? = null,
    val time: Long? = null,
)
