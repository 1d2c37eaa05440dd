package com.altatix.git.scope

/**
 * The detected workspace scale. Classification is a pure function of the discovered repos:
 * a [HYBRID][ScaleTier.HYBRID] workspace is a fleet where one repo is also a massive monorepo.
 */
enum class ScaleTier(val wire: String) {
  /** Neither a fleet nor containing a massive monorepo. */
  STANDARD("standard"),

  /** More than [FLEET_THRESHOLD] repos. */
  MULTI_REPO_FLEET("multi_repo_fleet"),

  /** At least one repo is a massive monorepo, without being a fleet. */
  MASSIVE_MONOREPO("massive_monorepo"),

  /** A fleet where at least one repo is itself a massive monorepo. */
  HYBRID("hybrid");

  companion object {
    /** Repo-count threshold above which a workspace is a multi-repo fleet. */
    const val FLEET_THRESHOLD: Int = 10

    /** Tracked-file threshold for a massive monorepo. */
    const val MONOREPO_TRACKED_THRESHOLD: Int = 50_000

    /** Pure classification from [repos] alone. */
    fun classify(repos: List<DiscoveredRepo>): ScaleTier {
      // Strictly greater, so 10 repos is not a fleet and 11 is. An empty list is neither fleet nor
      // massive, so it classifies as STANDARD.
      val fleet = repos.size > FLEET_THRESHOLD
      val massive = repos.any { it.isMassiveMonorepo }
      return when {
        // The combined case must be checked first, or a fleet with a massive repo would be
        // classified as MULTI_REPO_FLEET.
        fleet && massive -> HYBRID
        fleet -> MULTI_REPO_FLEET
        massive -> MASSIVE_MONOREPO
        else -> STANDARD
      }
    }
  }
}
