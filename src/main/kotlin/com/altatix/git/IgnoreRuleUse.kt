package com.altatix.git

/** One `.gitignore` rule, and how much of the tree it is keeping out. */
data class IgnoreRuleUse(
    val line: Int,
    val pattern: String,
    val negation: Boolean,
    val files: Int,
    val folders: Int,
    /** A few of the paths the rule covers, as examples. */
    val examples: List<String>,
)
