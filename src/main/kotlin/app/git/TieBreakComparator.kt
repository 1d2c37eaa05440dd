package app.git

import com.altatix.git.scope.DiscoveredRepo

/**
 * Deterministic id tiebreak appended to a rank+mtime comparator so the order is
 * fully stable.
 */
internal class TieBreakComparator(private val delegate: Comparator<DiscoveredRepo>) :
    Comparator<DiscoveredRepo> {
    override fun compare(a: DiscoveredRepo, b: DiscoveredRepo): Int {
        val primary = delegate.compare(a, b)
        // Ids are compared by String.compareTo, which goes by UTF-16 code units, so uppercase
        // sorts before lowercase.
        return if (primary != 0) primary else a.id.compareTo(b.id)
    }
}
