package app.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.git.GitInfo
import com.altatix.git.repo.GitInfoKey
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads the git info of repositories, caching it per repository root, state and position.
 */
internal class GitInfoProvider(
    scope: CoroutineScope,
    repositories: RepositoryRegistry,
    private val positionProvider: () -> Long?,
    private val stateReader: (Path) -> String? = { root -> readState(repositories, root) },
    statusCache: WorkingCopyStatusCache? = null,
    private val infoReader: (Path) -> GitInfo = { root -> loadInfo(repositories, statusCache, root) },
    ticker: (() -> Long?)? = null
) {
    /** Cached git info keyed by repository root, state and position. */
    private val cache =
        MemoryCache<GitInfoKey, GitInfo>(scope, MemoryPolicy(maxEntries = 4, maxAge = timeout), ticker)

    /**
     * Resolves a repository's git state on the IO dispatcher.
     *
     * Without a position the info is read directly. Otherwise the state is read first; with no state the
     * result is [GitInfo.NONE], else older entries for the same root are dropped and the info is
     * served from the cache, loading it when missing.
     */
    suspend fun loadGitInfo(root: Path): GitInfo {
        // Without a position nothing is cached, so every call reads the info again off the caller's
        // thread. runInterruptible lets cancelling the coroutine interrupt a blocking read.
        val position = positionProvider() ?: return runInterruptible(Dispatchers.IO) { infoReader(root) }
        // The state is part of the key, so a checkout or commit yields a new key and a fresh load. A
        // null state returns before touching the cache.
        val state = runInterruptible(Dispatchers.IO) { stateReader(root) } ?: return GitInfo.NONE
        val key = GitInfoKey(root, state, position)
        // Drops every other entry for this root, such as an older state or position, so each root
        // holds at most one of the four cache slots.
        cache.invalidateIf { isStaleKey(root, key, it) }
        return cache.get(key) { infoReader(root) }
    }

    /** Registers the git status cache under "Git status". */
    fun addGitStatus(registrar: CacheRegistry) {
        // The name is the label the cache is registered under; changing it changes what the
        // registrar lists.
        registrar.register("Git status", cache)
    }

    /** Limits for git status caching. */
    companion object Defaults {
        /**
         * Passed to the MemoryPolicy of every provider's cache.
         */
        val timeout = Duration.ofSeconds(5)

        /** Reads the git info of the repository at [repositoryRoot], or [GitInfo.NONE] when none opens there. */
        fun createInfo(repositories: RepositoryRegistry, repositoryRoot: Path, statusCache: WorkingCopyStatusCache?): GitInfo =
            repositories.openRepository(repositoryRoot)?.use { repo ->
                val range = if (statusCache != null) repo.rangeOf(statusCache) else repo.workingRange()
                // The working-copy flag is true only when the range head is the literal
                // "WORKTREE". A null range gives false and null base, head and reason.
                GitInfo(true, repo.branch, repo.head?.sha,
                    range?.head == "WORKTREE", range?.base, range?.head, range?.reason, repo.listRefs())
            } ?: GitInfo.NONE

        /** The state hash of the repository at [root], or null when none opens there. */
        private fun readState(repositories: RepositoryRegistry, root: Path): String? =
            repositories.openRepository(root)?.use { it.stateHash }

        private fun loadInfo(repositories: RepositoryRegistry, statusCache: WorkingCopyStatusCache?, root: Path): GitInfo =
            createInfo(repositories, root, statusCache)

        /** Whether [other] is another cached entry for the same [root] than [key]. */
        private fun isStaleKey(root: Path, key: GitInfoKey, other: GitInfoKey) = other.root == root && other != key
    }
}
