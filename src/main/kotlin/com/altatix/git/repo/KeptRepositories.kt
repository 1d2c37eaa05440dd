/*
 * Keeps opened JGit repositories in a size-weighted memory cache keyed by real folder path and
 * directory name. acquire reuses a cached entry only while its directory fingerprint and pack
 * consistency still hold. Otherwise it reopens through the opener and returns the entry with an
 * extra open reference added for the caller. Eviction calls release, which drops the reference the
 * cache itself holds. close clears the cache and cancels the coroutine scope the cache was built
 * with.
 */
package com.altatix.git.repo

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.git.WorktreeIds

import java.nio.file.Path
import java.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import app.git.FolderScope
import app.git.PackStore

import org.eclipse.jgit.lib.Repository

/**
 * Registry of open JGit repositories. A repository is keyed by its canonical folder path and
 * directory, retained on each acquisition, and kept open until eviction or close.
 */
class KeptRepositories(
    policy: MemoryPolicy = DEFAULT_POLICY,
    ticker: (() -> Long)? = null,
    private val opener: (Path, String) -> Pair<Repository, FolderScope>?,
) : AutoCloseable {
    /** A cached repository whose open references are managed by [retain] and [release]. */
    class RepoEntry(
        val repository: Repository,
        val resolver: FolderScope,
        val size: Long,
        val fingerprint: Any? = PackStore.directoryFingerprint(repository),
        val worktreeIds: WorktreeIds = WorktreeIds(),
    ) {
        /**
         * Once set, retain refuses, so no reference is ever added to a repository whose cache-held
         * reference is gone.
         */
        private var closed = false

        /** Adds an open reference unless the entry was already released. */
        fun retain(): Boolean =
            synchronized(this) {
                if (closed) {
                    false
                } else {
                    repository.incrementOpen()
                    true
                }
            }

        /**
         * The flag flips under the lock but the close runs outside it, so the repository is closed
         * at most once and a concurrent retain fails instead of reviving it.
         */
        fun release() {
            synchronized(this) {
                if (closed) return
                closed = true
            }
            repository.close()
        }
    }

    /**
     * Built from the real path, so relative or symlinked spellings of one folder share a single
     * entry.
     */
    private data class Key(val folder: Path, val dir: String)

    // Thrown without a stack trace when the opener yields no repository inside the loader.
    private class RepoOpenFailure : RuntimeException(null, null, false, false)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache =
        MemoryCache<Key, RepoEntry>(
            scope = scope,
            policy = policy,
            ticker = ticker,
            onEvict = { _, entry -> entry.release() },
            weigher = { entry -> entry.size },
        )

    fun acquire(folder: Path, dir: String): RepoEntry? {
        // toRealPath throws for a folder that does not exist, which turns into a null result
        // instead of a cache entry.
        val resolvedFolder = runCatching { folder.toRealPath() }.getOrNull() ?: return null
        val cacheKey = Key(resolvedFolder, dir)
        // Repeats only when an entry found in the cache was released before it could be retained.
        while (true) {
            val cached = cache.getIfPresent(cacheKey)
            // A null fingerprint never counts as reusable, so such entries are reopened on every
            // acquire.
            val reusable =
                cached != null &&
                    cached.fingerprint != null &&
                    cached.fingerprint == PackStore.directoryFingerprint(cached.repository) &&
                    PackStore.isPackConsistent(cached.repository)
            // Invalidation runs onEvict, which releases the stale entry's cache reference.
            if (cached != null && !reusable) cache.invalidate(cacheKey)
            val opened = if (reusable) null else opener(resolvedFolder, dir) ?: return null
            var consumedOpened = false
            var created: RepoEntry? = null
            try {
                val entry =
                    try {
                        // The loader can run even when opened is null, if the reusable entry was
                        // evicted since the lookup; it then opens afresh. consumedOpened keeps the
                        // pre-opened repository from being used twice.
                        cache.get(cacheKey) {
                            val source =
                                if (opened != null && !consumedOpened) {
                                    consumedOpened = true
                                    opened
                                } else {
                                    opener(resolvedFolder, dir) ?: throw RepoOpenFailure()
                                }
                            val (repository, resolver) = source
                            val fresh =
                                try {
                                    RepoEntry(repository, resolver, Weigher.sizeOf(repository))
                                } catch (failure: Throwable) {
                                    // Closes the repository if sizing or fingerprinting throws, so
                                    // a failed build leaves nothing open.
                                    repository.close()
                                    throw failure
                                }
                            // Adds the caller's reference; created records this, so the entry is
                            // not retained a second time below.
                            fresh.retain()
                            created = fresh
                            fresh
                        }
                    } catch (_: RepoOpenFailure) {
                        return null
                    }
                // An entry loaded by another thread may already be released; retain then returns
                // false and the loop tries again.
                if (created != null || entry.retain()) return entry
            } finally {
                // When another thread's entry won, the loader never consumed the pre-opened
                // repository, so it is closed here.
                if (!consumedOpened) opened?.first?.close()
            }
        }
    }

    fun entries(): List<RepoEntry> = cache.values()

    fun registerCache(registrar: CacheRegistry, name: String) {
        registrar.register(name, cache)
    }

    override fun close() {
        cache.clear()
        scope.cancel()
    }

    /** Estimates a repository's storage size, used to weigh cache entries. */
    companion object Weigher {
        private val TTL: Duration = Duration.ofMinutes(30)

        /** Default policy with a 30-minute TTL and a 512 MiB budget. */
        private val DEFAULT_POLICY: MemoryPolicy =
            MemoryPolicy(maxEntries = 64, maxAge = TTL, maxBytes = 536_870_912L)

        /**
         * The estimate becomes RepoEntry.size, which the weigher charges against the policy's byte
         * budget.
         */
        fun sizeOf(repository: Repository): Long = PackStore.estimateStorageSize(repository)
    }
}
