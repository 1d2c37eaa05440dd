package com.altatix.git.ignore

/** What one `.gitignore` line catches, and the examples worth showing. */
data class IgnoreRuleUse(
    val line: Int,
    val pattern: String,
    /** A `!` line, re-including files an earlier line ignored. */
    val negation: Boolean,
    val files: Int,
    val folders: Int,
    val examples: List<String>,
)
