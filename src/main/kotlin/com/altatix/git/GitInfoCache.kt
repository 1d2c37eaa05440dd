/*
 * Caches Git repository details per root, keyed by a state string and a caller-supplied position,
 * so lookups reuse one read until either value changes. get consults the position, then the state
 * function, with both calls run on the IO dispatcher. The companion's read is the default loader.
 */
package com.altatix.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path
import java.time.Duration

class GitInfoCache(
    scope: CoroutineScope,
    private val position: () -> Long?,
    private val state: (Path) -> String? = { GitRepository.shared(it)?.use { repository -> repository.state() } },
    private val read: (Path) -> GitInfo = Companion::read,
    ticker: (() -> Long)? = null,
) {
    private val cache = MemoryCache<GitInfoKey, GitInfo>(
        scope,
        MemoryPolicy(maxEntries = MAX_ENTRIES, maxAge = AGE),
        ticker = ticker,
    )

    suspend fun get(root: Path): GitInfo {
        // A null position bypasses the cache, so every call reads the repository afresh.
        val position = position() ?: return runInterruptible(Dispatchers.IO) { read(root) }
        // A null state returns GitInfo.NONE without reading or caching anything.
        val state = runInterruptible(Dispatchers.IO) { state(root) } ?: return GitInfo.NONE
        // A change in either state or position yields a different key, so a cached read is reused
        // only while both stay equal.
        val key = GitInfoKey(root, state, position)
        // Drop older entries for the same repository root
        cache.invalidateIf { it.root == root && it != key }
        return cache.get(key) {
            read(root)
        }
    }

    fun register(registry: CacheRegistry) {
        registry.register(NAME, cache)
    }

    companion object {
        const val NAME = "Git status"

        private const val MAX_ENTRIES = 4L
        val AGE: Duration = Duration.ofSeconds(5)

        /**
         * A root with no shared repository gives NONE; otherwise the repository is closed by use
         * once its details are gathered.
         */
        fun read(root: Path): GitInfo {
            val repository = GitRepository.shared(root) ?: return GitInfo.NONE
            return repository.use {
                val suggested = it.suggestedRange()
                // dirty is true only when the suggested range's head is the working tree.
                GitInfo(
                    repository = true,
                    branch = it.branch(),
                    head = it.head()?.sha,
                    dirty = suggested?.head == GitRepository.WORKTREE,
                    suggestedBase = suggested?.base,
                    suggestedHead = suggested?.head,
                    suggestion = suggested?.reason,
                    refs = it.refs(),
                )
            }
        }
    }
}
