package com.altatix.git

import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.dircache.DirCacheIterator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter

/**
 * Reads who-wrote-what ([GitFileBlame]) for a file's working copy, without finding those answers twice.
 *
 * A committed blame is looked up, in order:
 *
 * 1. in the store, keyed by the file's blob, and only then
 * 2. by a walk of committed history, started at HEAD.
 *
 * Concurrent readers of the same file join one walk rather than repeating it; a reader whose joined walk fails
 * walks on its own.
 *
 * A stored blame written at another commit is only reused when that commit is reached from HEAD by first parents
 * without the blob at the path ever changing (see [leadsBack]).
 */
class GitBlames(
    private val store: GitBlameStore,
    private val maxSteps: Int = MAX_STEPS,
) {

    /**
     * Blames for a file as it stands in the working tree. [lines] has one entry per line of the working file:
     * - [UNCOMMITTED] -- a line that differs from HEAD, in the index or on disk;
     * - otherwise an index into [commits].
     */
    class Working(val commits: List<GitBlame>, val lines: IntArray)

    private val reading = ConcurrentHashMap<String, CompletableFuture<GitFileBlame>>()
    private val counted = AtomicInteger()

    /** Committed-history walks made so far. */
    val reads get() = counted.get()

    /**
     * The working file's blames -- or null when the repository is bare, has no HEAD, the file is not a regular
     * file at HEAD, on disk and in the index, or the index entry is conflicted.
     *
     * The HEAD blame is carried over to the index text, and from there to the disk text, by histogram diffs.
     */
    fun working(repository: Repository, path: String): Working? {
        if (repository.isBare) return null
        val head = repository.resolve("HEAD") ?: return null
        return RevWalk(repository).use { revs ->
            val commit = revs.parseCommit(head)
            val atHead = blobAt(repository, commit, path) ?: return null
            TreeWalk(repository).use { walk ->
                walk.setOperationType(TreeWalk.OperationType.CHECKIN_OP)
                val files = FileTreeIterator(repository)
                val fileTree = walk.addTree(files)
                val indexTree = walk.addTree(DirCacheIterator(repository.readDirCache()))
                files.setDirCacheIterator(walk, indexTree)
                walk.setFilter(PathFilter.create(path))
                walk.setRecursive(true)
                if (!walk.next()) return null
                val tree = walk.getTree(indexTree, DirCacheIterator::class.java) ?: return null
                val indexed = tree.dirCacheEntry ?: return null
                val onDisk = walk.getTree(fileTree, FileTreeIterator::class.java) ?: return null
                // A nonzero stage marks a conflicted entry; the disk path must be a regular file.
                if (!onDisk.entryRawMode.isFile() || indexed.stage != 0) return null

                val diskText = onDisk.openEntryStream().use { RawText(it.read(onDisk.entryContentLength)) }
                val kept = committed(repository, revs, commit, path, atHead)
                val headText = lazy { text(repository, atHead) }
                // When the index holds the HEAD blob, its lines are HEAD's lines.
                val inIndex = indexed.objectId
                val indexText = if (inIndex == atHead) headText.value else text(repository, inIndex)
                val indexLines =
                    if (inIndex == atHead) kept.lines else over(indexText, headText.value, kept.lines)
                // When the disk matches the index byte for byte, its lines are the index's lines.
                val lines =
                    if (diskText.rawContent.contentEquals(indexText.rawContent)) indexLines
                    else over(diskText, indexText, indexLines)
                // Line indexes always refer to the HEAD blame's commit list, since carried-over
                // lines keep their HEAD indexes.
                Working(kept.commits, lines)
            }
        }
    }

    /**
     * The blame of the file as committed at [head]:
     *
     * 1. from the store, when its entry was written at [head] or at a commit [leadsBack] accepts;
     * 2. otherwise from one deduplicated walk of committed history.
     *
     * Failures to load or save the store only cost a walk.
     */
    private fun committed(
        repository: Repository,
        revs: RevWalk,
        head: RevCommit,
        path: String,
        blob: ObjectId,
    ): GitFileBlame {
        val worktree = repository.workTree.toPath()
        // A load that throws counts as nothing stored.
        runCatching { store.load(worktree, path, blob.name) }.getOrNull()?.let { disk ->
            if (disk.head == head.name) return disk
            // A blame written at an earlier commit still holds when every commit since left `path` unchanged.
            if (leadsBack(repository, revs, head, disk.head, path, blob)) {
                // Re-stamped at the current head, so the next load matches at once and skips the
                // first-parent walk.
                val blame = disk.at(head.name)
                runCatching { store.save(worktree, path, blob.name, blame) }
                return blame
            }
        }
        // Nothing stored for this content: one walk, with other readers of the same key waiting on it.
        val key = "$worktree\u0000$path\u0000${blob.name}\u0000${head.name}"
        val mine = CompletableFuture<GitFileBlame>()
        // Only the caller whose future is inserted walks; the rest wait on it.
        val running = reading.putIfAbsent(key, mine)
        if (running != null) {
            // If the joined walk failed, walk on our own.
            return runCatching { running.join() }.getOrNull() ?: history(repository, head, path)
        }
        return try {
            val read = history(repository, head, path)
            // Best effort: a store that cannot be written still answers this request.
            runCatching { store.save(worktree, path, blob.name, read) }
            mine.complete(read)
            read
        } catch (e: Throwable) {
            // Waiters are released with the failure instead of blocking forever.
            mine.completeExceptionally(e)
            throw e
        } finally {
            // Removes only this caller's own future, so later readers start afresh and find the
            // saved entry in the store.
            reading.remove(key, mine)
        }
    }

    /** One walk of committed history, following renames. */
    private fun history(repository: Repository, head: RevCommit, path: String): GitFileBlame {
        // Counted before the walk, so walks that throw are counted too.
        counted.incrementAndGet()
        val result = Git.wrap(repository)
            .blame()
            .setStartCommit(head)
            .setFilePath(path)
            .setFollowFileRenames(true)
            .call() ?: return GitFileBlame(head.name, emptyList(), IntArray(0))
        val places = LinkedHashMap<String, Int>()
        val commits = ArrayList<GitBlame>()
        val lines = IntArray(result.resultContents.size())
        for (line in lines.indices) {
            val commit = result.getSourceCommit(line)
            val name = commit.name
            // Each commit is stored once, numbered by first appearance: sources A, B, A give
            // commits [A, B] and lines [0, 1, 0].
            lines[line] = places.getOrPut(name) {
                commits.add(
                    GitBlame(
                        sha = name,
                        // The author ident may be missing.
                        author = commit.authorIdent?.name,
                        time = commit.commitTime.toLong() * 1000,
                        subject = commit.shortMessage.take(GitRepository.SUBJECT),
                        body = commit.fullMessage.substringAfter('\n', "").trim().take(GitRepository.MESSAGE),
                        lines = emptyList(),
                    )
                )
                commits.size - 1
            }
        }
        return GitFileBlame(head.name, commits, lines)
    }

    /**
     * Whether walking [head]'s first parents reaches [kept] with the blob at [path] staying [blob] at every
     * step. The walk gives up at a root commit or after [maxSteps] steps; any error counts as false.
     */
    private fun leadsBack(
        repository: Repository,
        revs: RevWalk,
        head: RevCommit,
        kept: String,
        path: String,
        blob: ObjectId,
    ) = runCatching {
        var steps = 0
        var at = head
        while (at.name != kept) {
            if (at.parentCount == 0) return@runCatching false
            // At most maxSteps parents are parsed before giving up.
            if (++steps > maxSteps) return@runCatching false
            val parent = revs.parseCommit(at.getParent(0))
            // A null blob, when the path is missing or is not a regular file, also ends the walk.
            if (blobAt(repository, parent, path) != blob) return@runCatching false
            at = parent
        }
        true
    }.getOrDefault(false)

    private fun blobAt(repository: Repository, commit: RevCommit, path: String): ObjectId? =
        TreeWalk.forPath(repository, path, commit.tree)?.use { withMode ->
            if (withMode.getRawMode(0).isFile()) withMode.getObjectId(0) else null
        }

    /**
     * The whole blob is loaded into memory, whatever its size.
     */
    private fun text(repository: Repository, blob: ObjectId) =
        RawText(repository.open(blob, Constants.OBJ_BLOB).getCachedBytes(Int.MAX_VALUE))

    private fun InputStream.read(length: Long): ByteArray {
        // Longer files cannot fit in one array.
        require(length <= Int.MAX_VALUE) { "The file is too large to blame" }
        return readNBytes(length.toInt())
    }

    /**
     * The mask drops permission bits, so executable files pass while symlinks and gitlinks do not.
     */
    private fun Int.isFile() = this and FileMode.TYPE_MASK == FileMode.TYPE_FILE

    companion object {
        /** A line with no committed blame. */
        const val UNCOMMITTED = -1

        /** Default bound on the steps [leadsBack] walks. */
        const val MAX_STEPS = 500

        /**
         * Carries [lines], the blame of [beneath], over to [text]. Lines that the diff of [beneath] to [text]
         * leaves unchanged inherit their blame; inserted or replaced lines are [UNCOMMITTED].
         */
        fun over(text: RawText, beneath: RawText, lines: IntArray): IntArray {
            val painted = IntArray(text.size()) { UNCOMMITTED }
            var next = 0
            var printed = 0
            // Each edit copies the untouched lines before it, then skips its replaced span,
            // leaving those slots UNCOMMITTED. Example: beneath has 3 lines and text inserts one
            // after the first (edit A 1..1, B 1..2): painted becomes lines[0], -1, lines[1],
            // lines[2].
            for (change in HistogramDiff().diff(RawTextComparator.DEFAULT, beneath, text)) {
                while (next < change.beginA) painted[printed++] = lines[next++]
                next = change.endA
                printed = change.endB
            }
            // The lines after the last edit are copied, bounded by both arrays.
            while (printed < painted.size && next < lines.size) painted[printed++] = lines[next++]
            return painted
        }
    }
}
