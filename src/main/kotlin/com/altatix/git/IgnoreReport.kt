package com.altatix.git

/**
 * The result of one `.gitignore` survey: the rules found, the tracked-but-ignored and unignored
 * paths, how many entries were walked, and whether the walk was partial.
 */
data class IgnoreReport(
  val rules: List<IgnoreRuleUse>,
  val trackedIgnored: List<String>,
  val unignored: List<String>,
  val walked: Int,
  val partial: Boolean,
)
