package com.altatix.git.ignore

/** One walk's conclusions. */
data class IgnoreReport(
    val rules: List<IgnoreRuleUse>,
    val trackedIgnored: List<String>,
    val unignored: List<String>,
    val walked: Int,
    val partial: Boolean,
)
