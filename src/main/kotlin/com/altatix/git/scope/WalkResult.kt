package com.altatix.git.scope

import java.nio.file.Path

/** The result of a discovery walk. */
data class WalkResult(
  /** Repo roots found by the walk. */
  val repos: List<Path>,
  /** Directories actually traversed. */
  val visitedDirs: Int,
  /** True when the walk hit a budget. */
  val budgetExceeded: Boolean,
)
