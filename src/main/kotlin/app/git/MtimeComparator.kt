package app.git

import com.altatix.git.scope.DiscoveredRepo

/**
 * Tiebreak within a rank: most recent first, by the larger of the repo's
 * [mtimeById] value and its index mtime. Repos with neither (Long.MIN_VALUE)
 * sort after every timestamped peer.
 */
internal class MtimeComparator(
    private val delegate: Comparator<DiscoveredRepo>,
    private val mtimeById: Map<String, Long>,
) : Comparator<DiscoveredRepo> {
    override fun compare(a: DiscoveredRepo, b: DiscoveredRepo): Int {
        val primary = delegate.compare(a, b)
        if (primary != 0) return primary
        // Missing values become Long.MIN_VALUE, so maxOf picks whichever value is present.
        val ma = maxOf(mtimeById[a.id] ?: Long.MIN_VALUE, a.indexMtimeMillis ?: Long.MIN_VALUE)
        val mb = maxOf(mtimeById[b.id] ?: Long.MIN_VALUE, b.indexMtimeMillis ?: Long.MIN_VALUE)
        // b is compared against a to put the newest first. Using compareTo rather than subtraction
        // avoids overflow with MIN_VALUE.
        return mb.compareTo(ma)
    }
}
