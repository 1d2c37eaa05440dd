package app.git

import com.altatix.git.scope.GitScope
import com.altatix.git.scope.WorkspaceTopology
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of scanned workspace topologies, selected scopes, pinned repos and
 * repo timestamps, all keyed by real path.
 */
class WorkspaceCache(
    private val activeThreshold: Int = 15,
    private val resultLimit: Int = 12,
) {
    // real path -> scanned topology
    private val topologies = ConcurrentHashMap<Path, WorkspaceTopology>()

    // real path -> selected repo/scope name
    private val selectedRepos = ConcurrentHashMap<Path, String>()

    // real path -> pinned repo names
    private val pinnedDirs = ConcurrentHashMap<Path, MutableSet<String>>()

    // real path -> repo name -> recorded time in millis
    private val timestamps = ConcurrentHashMap<Path, MutableMap<String, Long>>()

    /** Cache-or-scan the topology for the directory [path]. */
    fun getTopology(path: Path): WorkspaceTopology {
        // Real paths make symlinked aliases share entries; a missing path gets an empty topology
        // that is not cached.
        val good = path.toGoodPath() ?: return WorkspaceTopology.forRoot(path)
        // putIfAbsent keeps whichever scan was stored first, so racing callers share one instance;
        // a losing scan's result is dropped.
        return topologies[good] ?: WorkspaceScanner.scan(good).let { topologies.putIfAbsent(good, it) ?: it }
    }

    /** Rescans [path] and replaces the cached topology. */
    fun reloadTopology(path: Path): WorkspaceTopology {
        val good = path.toGoodPath() ?: return WorkspaceTopology.forRoot(path)
        val fresh = WorkspaceScanner.scan(good)
        // Overwrites unconditionally; with concurrent reloads the last finished scan wins.
        topologies[good] = fresh
        return fresh
    }

    /** Like [getTopology] but returns just the child dir names. */
    fun listDirs(path: Path): List<String> = getTopology(path).dirs

    /** Bypass the cache and re-list child dirs. */
    fun listFreshDirs(path: Path): List<String> = reloadTopology(path).dirs

    /** Record [name] as a pinned repo at [path]. */
    fun addPinned(
        path: Path,
        name: String,
    ) {
        val good = path.toGoodPath() ?: return
        pinnedDirs.computeIfAbsent(good, ::newPinnedSet).add(name)
    }

    fun removePinned(
        path: Path,
        name: String,
    ) {
        val good = path.toGoodPath() ?: return
        pinnedDirs[good]?.remove(name)
    }

    fun getPinned(path: Path): Set<String> {
        val good = path.toGoodPath() ?: return emptySet()
        // Returns a copy, so later pin changes do not show through to the caller.
        return pinnedDirs[good]?.toSet() ?: emptySet()
    }

    fun recordTimestamp(
        path: Path,
        name: String,
        timeMillis: Long = System.currentTimeMillis(),
    ) {
        val good = path.toGoodPath() ?: return
        // A later record for the same name replaces the earlier time.
        timestamps.computeIfAbsent(good, ::newTimestampMap)[name] = timeMillis
    }

    /**
     * The repos at [path] as ordered and trimmed by [RepoOrdering], using the
     * pinned names, [extra], [tier2Ids] and the recorded timestamps.
     */
    fun filterRepos(
        path: Path,
        extra: Collection<String> = emptyList(),
        tier2Ids: Set<String> = emptySet(),
    ): List<String> {
        val good = path.toGoodPath() ?: return emptyList()
        val repos = getTopology(good).repos
        return RepoOrdering.selectTopRepoIds(
            repos,
            pinnedDirs[good].orEmpty(),
            extra,
            tier2Ids,
            timestamps[good].orEmpty(),
            resultLimit,
            activeThreshold,
        )
    }

    /**
     * Select a scope for [path]: `*` / `@active` / a repo name in the list / `null`
     * (default). Throws for an unknown repo. Returns the resulting scope.
     */
    fun selectScope(
        path: Path,
        name: String?,
    ): GitScope? {
        val good = path.toGoodPath() ?: return null
        if (name == null) {
            selectedRepos.remove(good)
        } else {
            // "*" and "@active" skip the membership check; listDirs may trigger a scan here.
            if (name != "*" && name != "@active" && name !in listDirs(good)) {
                throw IllegalArgumentException("No repository at $name in this folder.")
            }
            selectedRepos[good] = name
        }
        return currentScope(good)
    }

    /**
     * The git scope commands at [path] apply to: the selected scope while it is
     * still valid, otherwise the single repo, `@active` above [activeThreshold]
     * repos, or `*`. Null when there are no repos.
     */
    fun currentScope(path: Path): GitScope? {
        val good = path.toGoodPath() ?: return null
        val repos = listDirs(good)
        if (repos.isEmpty()) return null
        // With the default threshold of 15: one repo gives that repo, 20 repos give "@active", 5
        // give "*".
        val default =
            if (repos.size == 1) {
                repos.single()
            } else if (repos.size > activeThreshold) {
                "@active"
            } else {
                "*"
            }
        // A stored selection no longer among the repos is ignored but kept, so it applies again if
        // that repo reappears.
        val valid = selectedRepos[good]?.takeIf { it == "*" || it == "@active" || it in repos }
        val repoId = valid ?: default
        val selected =
            when (repoId) {
                "*" -> repos
                "@active" -> filterRepos(good)
                else -> listOf(repoId)
            }
        return GitScope(
            repoId,
            selected.map { name ->
                val dir = if (name.isEmpty()) good else good.resolve(name)
                GitScope.Part(name, dir)
            },
        )
    }

    /**
     * The child-dir order shown for [path]: a single selected repo first, then
     * the rest; for an active scope its dirs first, then the rest; otherwise the
     * cached order.
     */
    fun visibleDirs(path: Path): List<String> {
        val dirs = listDirs(path)
        val scope = currentScope(path)
        return when {
            scope != null && !scope.multi -> {
                val repo = scope.id
                listOf(repo) + dirs.filter { it != repo }
            }

            scope != null && scope.active -> {
                // ordered selection first, the rest after, in cached order.
                val chosen = scope.parts.map(GitScope.Part::dir)
                val chosenSet = chosen.toSet()
                chosen + dirs.filter { it !in chosenSet }
            }

            else -> {
                dirs
            }
        }
    }

    /** Looks [key] up in the trie of the topology at [path]. */
    fun lookupPrefix(
        path: Path,
        key: String,
    ): String? = getTopology(path).trie.lookup(key)

    /** Looks [key] up in an index built from [names]. */
    fun lookupIn(
        names: List<String>,
        key: String,
    ): String? = PathIndex.build(names).lookup(key)

    /** `Path.toRealPath()`, or null when it fails. */
    private fun Path.toGoodPath(): Path? =
        try {
            // Any failure, such as a missing file or an I/O error, becomes null, and callers then
            // return early or empty.
            toRealPath()
        } catch (_: Throwable) {
            null
        }

    /**
     * The unused path parameter lets this fit computeIfAbsent's mapping function.
     */
    private fun newPinnedSet(path: Path): MutableSet<String> =
        ConcurrentHashMap.newKeySet()

    /**
     * The path parameter is unused; it only matches computeIfAbsent's signature.
     */
    private fun newTimestampMap(path: Path): MutableMap<String, Long> =
        ConcurrentHashMap()

    companion object
}
