package com.altatix.git.history

import app.git.FileChangeStore
import com.altatix.git.GitCommit
import com.altatix.git.GitFileChange
import com.altatix.git.GitHistory
import app.git.RepositoryRegistry
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Scheduler
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Caches one git history load per folder and requested branch, shares in-flight loads between
 * concurrent callers, and persists computed file changes through the store.
 */
class GitHistoryCache(
    parentScope: CoroutineScope,
    private val repositories: RepositoryRegistry,
    private val workers: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 8),
    private val store: FileChangeStore = FileChangeStore.Empty,
    idle: Duration = DEFAULT_IDLE,
    private val around: suspend (projectPath: Path, block: suspend () -> GitHistory) -> GitHistory = { _, block -> block() },
) {
    // Child scope of the parent's job; SupervisorJob so one failed load doesn't cancel the others.
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

    // Single dispatcher for the file-change work, capped at `workers` threads of IO.
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(workers)

    // The branch is kept as requested, so a null (HEAD) request and an explicit request for the
    // same branch get separate entries.
    private data class Key(val folder: Path, val branch: String?)
    // `head` holds the HEAD sha the load was started for.
    private class CacheEntry(
        val head: String,
        val since: Long?,
        val deferred: Deferred<GitHistory>,
    )

    // Entries expire after `idle` without access.
    private val cache: Cache<Key, CacheEntry> =
        Caffeine.newBuilder()
            .expireAfterAccess(idle)
            .scheduler(Scheduler.systemScheduler())
            .executor { it.run() } // run maintenance inline (no ForkJoinPool default)
            .build()

    // Loads started — counts cache misses only.
    private val loadCount = AtomicInteger(0)
    val loads: Int get() = loadCount.get()

    // Commits whose file changes had to be computed (not found in the store).
    private val commitCount = AtomicInteger(0)

    /** Live entries after a forced maintenance pass. */
    val size: Int
        get() {
            // Expired entries may still be counted until maintenance runs, so it is forced before
            // reading the estimate.
            cache.cleanUp()
            return cache.estimatedSize().toInt()
        }

    // Returns null when the path doesn't exist or the repository can't be opened; nothing is
    // cached in either case.
    suspend fun history(projectPath: Path, since: Long? = null, branch: String? = null): GitHistory? {
        // Real paths let symlinked or relative spellings of one folder share a cache key.
        val folder = runCatching { projectPath.toRealPath() }.getOrNull() ?: return null

        // Resolve the current HEAD sha and the branch up front. A sha change means the repo
        // moved, so the cached entry is replaced.
        val (headSha, resolvedBranch) =
            runInterruptible(Dispatchers.IO) {
                resolveRevision(folder, branch)
            } ?: return null

        // Must run after the revision is resolved, because the sha decides whether the current
        // entry is reused.
        val key = Key(folder, branch)

        // Touch for idle-TTL purposes.
        cache.getIfPresent(key)

        // One cache entry per key; reused while HEAD is unchanged and it covers the caller's
        // `since`, otherwise replaced by a fresh load.
        val entry =
            cache.asMap().compute(key) { _, cur -> startEntry(headSha, since, folder, branch, resolvedBranch, cur) }!!

        // Trim the cached history to this caller's `since`.
        val history = entry.deferred.await().from(since)
        // Report the branch resolved for this call.
        return if (history.branch == resolvedBranch) history else history.copy(branch = resolvedBranch)
    }

    fun invalidate(projectPath: Path? = null) {
        if (projectPath == null) {
            cache.invalidateAll()
            return
        }
        // Evict the entries of every branch of this folder.
        val folder = runCatching { projectPath.toRealPath() }.getOrNull() ?: return
        // Filters a snapshot of the keys, so entries added while this runs may survive.
        cache.invalidateAll(cache.asMap().keys.filter { it.folder == folder })
    }

    // Reuse an entry when one exists for this (key, HEAD sha), it already covers the caller's `since`, and it hasn't been cancelled;
    // otherwise start a fresh background walk.
    private fun startEntry(
        headSha: String,
        since: Long?,
        folder: Path,
        branch: String?,
        resolvedBranch: String?,
        cur: CacheEntry?,
    ): CacheEntry =
        if (cur != null && cur.head == headSha && covers(cur.since, since) && !cur.deferred.isCancelled) {
            // Coverage example: an entry loaded with since=100 serves since=200, but not
            // since=null, which needs the unbounded walk.
            cur
        } else {
            // The replaced entry's deferred is not cancelled here, so callers already awaiting it
            // still receive its result.
            CacheEntry(
                head = headSha,
                since = since,
                deferred =
                    scope.async {
                        // `around` wraps only the actual load; cache hits bypass it.
                        around(folder) {
                            loadHistory(folder, since, branch, headSha, resolvedBranch)
                        }
                    },
            )
        }

    /** Whether an entry with [entrySince] covers a caller's [since] (null = unbounded = covers all). */
    private fun covers(entrySince: Long?, since: Long?): Boolean =
        entrySince == null || (since != null && since >= entrySince)

    /** Resolve the current HEAD sha and the branch, or null if the repo can't be opened. */
    private fun resolveRevision(folder: Path, branch: String?): Pair<String, String?>? {
        val repository = repositories.openRepository(folder) ?: return null
        return repository.use { git ->
            // A missing revision maps to an empty sha.
            val revision = if (branch == null) git.head else git.revisionOf(branch)
            // An empty sha never equals a real one, so a later call with a resolvable revision
            // replaces this entry.
            val sha = revision?.sha ?: ""
            sha to (branch ?: git.branch)
        }
    }

    // Walks the commits since `since`, takes file changes persisted in the store where
    // present, computes the rest in parallel chunks and saves them back to the store.
    private suspend fun loadHistory(
        projectPath: Path,
        since: Long?,
        branch: String?,
        headSha: String,
        resolvedBranch: String?,
    ): GitHistory {
        // Counted per load started, so cache hits and reused in-flight loads don't add to it.
        loadCount.incrementAndGet()

        // A repository that can't be opened yields an empty history, which stays cached until the
        // sha or `since` forces a reload.
        val repository =
            runInterruptible(Dispatchers.IO) {
                repositories.openRepository(projectPath)
            } ?: return GitHistory(branch = null, head = null, since = since, commits = emptyList())

        return repository.use { git ->
            // Without a HEAD sha the walk goes by the requested branch.
            val locator = if (headSha == "") branch else headSha
            val reader = git.historyFor(locator)
            // This sha comes from the walk itself and may differ from `headSha` if the repo moved
            // in between.
            val headOid = runInterruptible(Dispatchers.IO) { reader.head() }
            val commits = runInterruptible(Dispatchers.IO) { reader.commits(since) }

            // Merge commits are left out of the file-change lookup and computation.
            val nonMerges = commits.filter { !it.merge }

            // Read-through: hydrate file changes persisted by earlier runs; only the misses
            // are computed.
            val persisted: Map<String, List<GitFileChange>> =
                runInterruptible(Dispatchers.IO) { loadPersisted(projectPath, nonMerges) }

            // Merge commits never reach here, so they keep the files the walk gave them.
            val pending = nonMerges.filter { !persisted.containsKey(it.sha) }
            // File changes are computed in chunks on the capped dispatcher and saved per chunk.
            val filled =
                coroutineScope {
                    // Example: 70 pending commits make three jobs of 32, 32 and 6, run at most
                    // `workers` at a time.
                    pending
                        .chunked(FILL_CHUNK)
                        .map { chunk ->
                            async(dispatcher) {
                                runInterruptible {
                                    // Shas the reader puts into `skipped` are returned but not saved.
                                    val skipped = HashSet<String>()
                                    val full = reader.changes(chunk, skipped)
                                    // Counts the whole chunk, including commits put into
                                    // `skipped`.
                                    commitCount.addAndGet(chunk.size)
                                    // A failed save is ignored; the computed changes are still
                                    // returned and recomputed on a later run.
                                    runCatching {
                                        store.saveChanges(
                                            projectPath,
                                            full.filter { it.sha !in skipped }.associate { it.sha to it.files },
                                        )
                                    }
                                    full
                                }
                            }
                        }.awaitAll()
                        .flatten()
                }
            val byOid = filled.associateBy { it.sha }
            // Splice persisted, freshly filled or bare commits — in walk order.
            val full =
                commits.map { commit ->
                    persisted[commit.sha]?.let { commit.copy(files = it) }
                        ?: byOid[commit.sha]
                        ?: commit
                }

            val finished = reader.finish(full)
            GitHistory(resolvedBranch, headOid, since, finished)
        }
    }

    // Persisted file changes for the given commits; empty when the store can't be read.
    private fun loadPersisted(
        projectPath: Path,
        commits: List<GitCommit>,
    ): Map<String, List<GitFileChange>> {
        // A store read failure counts as no hits, so every non-merge commit is recomputed.
        return runCatching { store.loadChanges(projectPath, commits.map { it.sha }) }.getOrDefault(emptyMap())
    }

    companion object {
        // Default time an untouched cache entry survives before it expires.
        val DEFAULT_IDLE: Duration = Duration.ofMinutes(15)

        // Commits per parallel file-change job.
        private const val FILL_CHUNK = 32
    }
}
