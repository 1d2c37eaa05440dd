package com.altatix.git

/**
 * Subject and time stay null unless given, so a ref needs only name, kind and sha.
 */
data class GitRefInfo(
    val name: String,
    val kind: String,
    val sha: String,
    val subject: String? = null,
    val time: Long? = null
)
