/*
 * Serves as the innermost sort key for repo selection, mapping each id to a tier rank from 0 to 3,
 * where lower ranks come first.
 */
package app.git

import com.altatix.git.scope.DiscoveredRepo

/**
 * Orders repos by [RepoOrdering.rank] ascending.
 */
internal class RankComparator(
    private val tier1Ids: Set<String>,
    private val candidateIds: HashSet<String>,
    private val tier2Ids: Set<String>,
) : Comparator<DiscoveredRepo> {
    /**
     * Equal ranks return 0, which lets the wrapping MtimeComparator break the tie.
     */
    override fun compare(a: DiscoveredRepo, b: DiscoveredRepo): Int =
        RepoOrdering.rank(tier1Ids, tier2Ids, candidateIds, a.id)
            .compareTo(RepoOrdering.rank(tier1Ids, tier2Ids, candidateIds, b.id))
}
