package com.altatix.git

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Scheduler
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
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
 * Caching access to git history, kept per folder and branch.
 *
 * **Concurrent readings are readings of the same**: two readers of
 * one folder start one walk between them, and both read its outcome.
 * A reading is shared, so none of them owns it, so it must not be
 * cancelled with any.
 *
 * A kept reading answers again while the branch's HEAD is the same as
 * when it was read and its window covers the one asked for; the answer
 * is then cut to the asked window with [GitHistory.from].
 *
 * A reading not asked for during [idle] is dropped.
 */
public class GitHistoryCache(
    scope: CoroutineScope,
    private val workers: Int = (
        Runtime.getRuntime().availableProcessors() / 2
        ).coerceIn(1, MAX_WORKERS),
    /**
     * Where a repository's already diffed commits are kept: commits it
     * knows are not diffed again. [GitCommitStore.NONE] keeps nothing.
     */
    private val store: GitCommitStore = GitCommitStore.NONE,
    idle: Duration = IDLE,
    /**
     * Runs around the **whole reading** of a folder on a cache miss;
     * the default just reads.
     */
    private val around: suspend (Path, suspend () -> GitHistory) -> GitHistory = { _, read -> read() },
) {

    /**
     * One reading of a folder, and the HEAD and bound it was read with.
     *
     * A [reading] is *shared* by everyone who asked for the same: it
     * is awaited, never entered.
     */
    private class Kept(
        val head: String,
        val since: Long?,
        val reading: Deferred<GitHistory>,
    )

    /**
     * The walks that may still be running. They run under a supervisor
     * job that is a child of the given scope's job, so one failing walk
     * does not cancel the others.
     */
    private val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    /**
     * The folders already walked - or walking.
     *
     * Evicts on **access** rather than on write: one not looked at for
     * [idle] is dropped. Maintenance runs on the calling thread.
     */
    private val entries = Caffeine.newBuilder()
        .expireAfterAccess(idle)
        .scheduler(Scheduler.systemScheduler())
        .executor(Runnable::run)
        .build<Key, Kept>()

    /** Counts the calls to [read]. */
    private val counted = AtomicInteger()

    /**
     * How many readings were actually walked - a cache hit walks
     * nothing.
     */
    public val reads: Int
        get() = counted.get()

    /**
     * Folders whose history is being kept - or still to be dropped.
     * A moment after [idle] a folder is no longer counted, though its
     * walk may still be running its course unseen.
     */
    public val kept: Int
        get() {
            // Expired entries may still be counted until maintenance runs, so clean up before
            // sizing.
            entries.cleanUp()
            return entries.estimatedSize().toInt()
        }

    // At most workers diffing slices run at once, shared by all walks.
    private val diffing = Dispatchers.IO.limitedParallelism(workers)

    private val diffs = AtomicInteger()

    /** Commits whose change was diffed. */
    public val diffed: Int
        get() = diffs.get()

    /**
     * The history of [folder] on [branch] (the current one when none is
     * given), from [since] on - or `null` when the folder cannot be
     * resolved or is not in a repository.
     *
     * The first request for a history starts the walk and later
     * requests read its outcome, as long as the HEAD has not moved and
     * the kept window covers the asked one.
     */
    public suspend fun history(folder: Path, since: Long? = null, branch: String? = null): GitHistory? {
        // Resolving links makes two paths to one folder share a key. A folder that does not exist
        // or cannot be resolved yields null.
        val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
        // Off the calling thread: the HEAD of the branch asked, not of
        // whichever one the checkout happens to sit on.
        val head = runInterruptible(Dispatchers.IO) {
            GitRepository.shared(real)?.use { git ->
                val here = if (branch == null) git.head() else git.resolve(branch)
                here?.sha ?: NO_COMMIT
            }
        } ?: return null
        // The branch is kept as asked, so no branch and an explicit name of the current branch are
        // separate entries.
        val key = Key(real, branch)
        // Recorded as an access of the entry.
        entries.getIfPresent(key)
        // The compute runs holding the map's bucket: nothing in it may
        // diff, read, or wait.
        val kept = entries.asMap().compute(key) { _, now ->
            if (now != null && now.head == head && covers(now.since, since) && !now.reading.isCancelled) now
            else Kept(head, since, scope.async { around(real) { read(real, since, branch) } })
        }!!
        // Awaiting the shared reading cancels only this caller's wait, never the walk. The kept
        // window may be wider than the one asked for, so it is cut back to since here.
        return kept.reading.await().from(since)
    }

    /**
     * Drops the kept readings of [folder], or of every folder when none
     * is given.
     */
    public fun forget(folder: Path? = null) {
        if (folder == null) {
            // Only the entries are dropped; walks already running keep going in the scope.
            entries.invalidateAll()
        } else {
            // Drops every branch kept for the folder. A folder that cannot be resolved forgets
            // nothing.
            runCatching { folder.toRealPath() }.getOrNull()?.let { real ->
                entries.invalidateAll(entries.asMap().keys.filter { it.folder == real })
            }
        }
    }

    /**
     * Does a reading that began at [kept] stand for one beginning at
     * [since]?
     *
     * A reading with no bound covers every window; a bounded one covers
     * only windows beginning no earlier than its own.
     */
    private fun covers(kept: Long?, since: Long?): Boolean =
        kept == null || (since != null && since >= kept)

    private suspend fun read(folder: Path, since: Long?, branch: String?): GitHistory {
        // Counted before opening, so a folder without a repository still counts as a walk.
        counted.incrementAndGet()
        // Everything touching repository state runs off the calling
        // thread, and can be cancelled while it runs.
        val opened = runInterruptible(Dispatchers.IO) { GitRepository.shared(folder) }
        // No repository: an empty history.
        val repo = opened ?: return GitHistory(null, null, since, emptyList())

        // The repository is closed when the walk ends, whether it succeeds or fails.
        return repo.use { git ->
            val reader = git.historyReader(branch)
            val head = runInterruptible(Dispatchers.IO) { reader.head() }
            val commits = runInterruptible(Dispatchers.IO) { reader.commits(since) }

            // A merge is never diffed and never stored.
            val own = commits.filter { !it.merge }
            // Read before anything is diffed: the commits the store
            // already knows are not diffed again. A failing store counts
            // as knowing nothing.
            val known = runInterruptible(Dispatchers.IO) {
                // A failing store yields an empty map, so every non-merge commit is diffed.
                runCatching { store.load(folder, own.map { it.sha }) }.getOrElse { emptyMap() }
            }
            val missing = own.filter { it.sha !in known }
            // The rest is diffed in slices of SLICE commits, at most
            // [workers] slices at a time; the slices are children of
            // this read and end with it.
            val fresh = coroutineScope {
                // For example, 70 missing commits make slices of 32, 32 and 6. With no missing
                // commits nothing is started and nothing is diffed.
                missing.chunked(SLICE).map { slice ->
                    async(diffing) {
                        // Runs on the diffing dispatcher of the enclosing async; cancelling
                        // interrupts the worker thread.
                        runInterruptible {
                            // The commits whose change could not be read.
                            val fallback = HashSet<String>()
                            val diffed = reader.changes(slice, fallback)
                            // Counts every commit handed to the diff, including those that fell
                            // back.
                            diffs.addAndGet(slice.size)
                            // Only the commits that were actually diffed
                            // are stored; the store refusing does not
                            // fail the read.
                            runCatching {
                                // Fallback commits are left out, so a change that could not be
                                // read is never stored as known and is diffed again next time.
                                store.save(
                                    folder,
                                    diffed.filter { it.sha !in fallback }.associate { it.sha to it.files },
                                )
                            }
                            // Fallback commits are still returned, so they enter the history as
                            // the reader gave them.
                            diffed
                        }
                    }
                }.awaitAll().flatten().associateBy { it.sha }
            }
            // A commit's files come from the store, else from this
            // diffing, else it stays as walked.
            val changed = commits.map { commit -> known[commit.sha]?.let { commit.copy(files = it) } ?: fresh[commit.sha] ?: commit }

            // An unnamed read records the repository's current branch.
            GitHistory(
                branch = branch ?: git.branch(),
                head = head,
                since = since,
                commits = reader.finish(changed),
            )
        }
    }

    /** A folder, and the branch asked for, if any. */
    private data class Key(val folder: Path, val branch: String?)

    public companion object {
        /** How long a kept reading survives without being asked for. */
        public val IDLE: Duration = Duration.ofMinutes(15)

        /** The HEAD recorded when the branch resolves to no commit. */
        private const val NO_COMMIT = ""

        /**
         * For example, 24 processors give 12, capped to 8; one processor gives 0, raised to 1.
         */
        private const val MAX_WORKERS = 8

        /** Commits diffed per worker pass. */
        private const val SLICE = 32
    }
}
