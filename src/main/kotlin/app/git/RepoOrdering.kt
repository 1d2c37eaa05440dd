package app.git

import com.altatix.git.scope.DiscoveredRepo

/**
 * Picks which repos to scan, and in which order, for a pass.
 */
internal object RepoOrdering {

    /**
     * Returns the `DiscoveredRepo.id`s to scan this pass.
     *
     * With at most [smallScopeThreshold] repos, every id is returned in the
     * order of [repos].
     *
     * Otherwise repos are ordered by:
     *   rank asc:
     *     0 — in [tier1Ids]
     *     1 — matched by one of [candidatePaths]
     *     2 — in [tier2Ids]
     *     3 — anything else
     *   then most recent first, by the larger of the repo's [mtimeById] value
     *   and its index mtime (repos with neither sort last),
     *   then by id ascending.
     * At most `max(number of repos in tier1Ids, cap)` ids are returned.
     *
     * @param repos the repos to choose from
     * @param tier1Ids ids ranked first
     * @param candidatePaths paths resolved to repo ids via [PathIndex]; matches rank 1
     * @param tier2Ids ids ranked 2
     * @param mtimeById recency value per repo id, used within a rank
     * @param cap minimum size of the returned list on large repo sets
     * @param smallScopeThreshold repo count at or below which every repo is returned
     */
    fun selectTopRepoIds(
        repos: List<DiscoveredRepo>,
        tier1Ids: Set<String>,
        candidatePaths: Collection<String>,
        tier2Ids: Set<String>,
        mtimeById: Map<String, Long>,
        cap: Int,
        smallScopeThreshold: Int,
    ): List<String> {
        // Small repo set: every repo, in input order.
        if (repos.size <= smallScopeThreshold) {
            // Skips building the path index and sorting entirely.
            return repos.map { it.id }
        }

        val pathIndex = PathIndex.build(repos.map { it.id })
        val candidateIds = HashSet<String>()
        // Paths that resolve to no repo are dropped, and several paths resolving to one repo count
        // once.
        for (p in candidatePaths) pathIndex.lookup(p)?.let { candidateIds.add(it) }

        // The order is rank, then recency, then id.
        val ranked = repos
            .sortedWith(
                TieBreakComparator(
                    MtimeComparator(
                        RankComparator(tier1Ids, candidateIds, tier2Ids),
                        mtimeById,
                    ),
                ),
            )

        // Never return fewer than the tier-1 repos present.
        val effectiveCap = maxOf(repos.count { it.id in tier1Ids }, cap)
        // effectiveCap is never below 0, so take never sees a negative count. Example: 5 tier-1
        // repos with cap 3 returns 5 ids.
        return ranked.take(effectiveCap).map { it.id }
    }

    /** Rank of a repo id; lower ranks are scanned first. */
    internal fun rank(
        tier1: Set<String>,
        tier2: Set<String>,
        candidates: HashSet<String>,
        id: String,
    ): Int = when {
        // Checks run in rank order, so an id in both tier1 and tier2 ranks 0, and a candidate
        // outranks tier2.
        id in tier1 -> 0
        id in candidates -> 1
        id in tier2 -> 2
        else -> 3
    }
}
