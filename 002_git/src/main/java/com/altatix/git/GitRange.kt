package com.altatix.git

/** A range of commits from base to head, with a reason. */
data class GitRange(
    val base: String,
    val head: String,
    val reason: String
)
