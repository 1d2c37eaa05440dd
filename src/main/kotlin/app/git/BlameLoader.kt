/*
 * Computes per-line blame for a working-tree file by running a git blame at HEAD, or reusing one
 * from a BlameStore, and then carrying each line's owner through the index to the current working
 * file by diffing. blame() finds the HEAD blob and the index and working entries. loadBlame()
 * checks the store, tests whether a result cached for an older commit still applies, and lets
 * concurrent identical requests share one run through inFlight. computeBlame() runs JGit blame and
 * reduces it to a list of commits plus an index per line. mapLines then moves those indices across
 * edits and marks changed lines -1.
 */
package app.git

import com.altatix.git.GitRepository
import com.altatix.git.blame.GitBlame
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.dircache.DirCacheEntry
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
 * maxDepth caps how many first-parent steps isUnchangedSince takes before it rejects a cached
 * result.
 */
class BlameLoader(
    private val source: BlameStore,
    private val maxDepth: Int = 500
) {
    /**
     * Incremented once per JGit blame actually run; store hits and shared in-flight results leave
     * it unchanged.
     */
    private val blameCalls = AtomicInteger()
    /**
     * Holds the future of each blame being computed; the computing call removes its entry when it
     * finishes, whether it succeeded or failed.
     */
    private val inFlight = ConcurrentHashMap<String, CompletableFuture<CommitBlame>>()

    /**
     * Returns null for a bare repository, a missing HEAD, a path that is absent or not a regular
     * file at HEAD or in the working tree, or an index entry in a conflict stage.
     */
    fun blame(repository: Repository, path: String): BlameData? {
        if (repository.isBare) {
            return null
        }
        val headCommitId = repository.resolve(Constants.HEAD) ?: return null
        RevWalk(repository).use { walk ->
            val headCommit = walk.parseCommit(headCommitId)
            val headBlobId = blobIdAt(repository, headCommit, path) ?: return null
            TreeWalk(repository).use { treeWalk ->
                treeWalk.operationType = TreeWalk.OperationType.CHECKIN_OP
                val workingTree = FileTreeIterator(repository)
                val working = treeWalk.addTree(workingTree)
                val cache = treeWalk.addTree(DirCacheIterator(repository.readDirCache()))
                workingTree.setDirCacheIterator(treeWalk, cache)
                treeWalk.filter = PathFilter.create(path)
                treeWalk.isRecursive = true
                // PathFilter also matches entries below a directory of that name, so an exact path
                // match is required.
                if (!treeWalk.next() || treeWalk.pathString != path) {
                    return null
                }
                val base = treeWalk.getTree(cache, DirCacheIterator::class.java) ?: return null
                val index = base.dirCacheEntry ?: return null
                val current = treeWalk.getTree(working, FileTreeIterator::class.java) ?: return null
                // Conflicted paths have index stages 1 to 3 and are rejected.
                if (!current.entryRawMode.isRegularFile() || index.stage != DirCacheEntry.STAGE_0) return null
                // Reads exactly the reported length; readBytes rejects sizes above Int.MAX_VALUE.
                val workingText = current.openEntryStream().use { RawText(it.readBytes(current.entryContentLength)) }
                val headBlame = loadBlame(repository, walk, headCommit, path, headBlobId)
                val headText = lazy { repository.openText(headBlobId) }
                // Line owners are carried from HEAD to the index, then from the index to the working file.
                val indexBlobId = index.objectId
                val indexText = if (indexBlobId == headBlobId) headText.value else repository.openText(indexBlobId)
                // If the index blob equals HEAD, HEAD's owners are reused; otherwise the index
                // text is diffed against HEAD.
                val indexMap = if (indexBlobId == headBlobId) headBlame.lineOwners else differ.mapLines(indexText, headText.value, headBlame.lineOwners)
                // A byte-identical working file reuses the index map without diffing.
                val owners = if (workingText.rawContent.contentEquals(indexText.rawContent)) indexMap else differ.mapLines(workingText, indexText, indexMap)
                return BlameData(headBlame.blames, owners)
            }
        }
    }

    private fun loadBlame(
        repository: Repository,
        walk: RevWalk,
        headCommit: RevCommit,
        path: String,
        blobId: ObjectId
    ): CommitBlame {
        val workTree = repository.workTree.toPath()
        // Any store failure is treated as a cache miss.
        val cached = runCatching { source.read(workTree, path, blobId.name) }.getOrNull()
        if (cached != null) {
            if (cached.commitName == headCommit.name) {
                return cached
            }
            if (isUnchangedSince(repository, walk, headCommit, cached.commitName, path, blobId)) {
                val retargeted = cached.withCommitName(headCommit.name)
                runCatching { source.write(workTree, path, blobId.name, retargeted) }
                return retargeted
            }
        }
        // Concurrent requests for the same file version share one running blame.
        val key = "$workTree\u0000$path\u0000${blobId.name}\u0000${headCommit.name}"
        val future = CompletableFuture<CommitBlame>()
        val running = inFlight.putIfAbsent(key, future)
        if (running != null) {
            // A waiting caller whose leader failed gets an exception from join and computes the
            // blame itself.
            return runCatching { running.join() }.getOrNull() ?: computeBlame(repository, headCommit, path)
        }
        try {
            val loaded = computeBlame(repository, headCommit, path)
            runCatching { source.write(workTree, path, blobId.name, loaded) }
            future.complete(loaded)
            return loaded
        } catch (error: Throwable) {
            future.completeExceptionally(error)
            throw error
        } finally {
            // The two-argument remove deletes only this call's own future.
            inFlight.remove(key, future)
        }
    }

    private fun computeBlame(repository: Repository, headCommit: RevCommit, path: String): CommitBlame {
        blameCalls.incrementAndGet()
        val generated = Git.wrap(repository)
            .blame()
            .setStartCommit(headCommit)
            .setFilePath(path)
            .setFollowFileRenames(true)
            .call()
            ?: return CommitBlame(headCommit.name, emptyList(), IntArray(0))
        // Maps each commit name to its position in blames, in first-seen order; for lines owned by
        // A, B, A this gives blames [A, B] and owners [0, 1, 0].
        val commits = LinkedHashMap<String, Int>()
        val blames = ArrayList<GitBlame>()
        val owners = IntArray(generated.resultContents.size()) { line ->
            val commit = generated.getSourceCommit(line)
            commits.getOrPut(commit.name) {
                blames.add(
                    GitBlame(
                        commit.name,
                        commit.authorIdent?.name,
                        commit.commitTime.toLong() * 1000,
                        commit.shortMessage.take(GitRepository.SUBJECT),
                        commit.fullMessage
                            .substringAfter('\n', "")
                            .trim()
                            .take(GitRepository.MESSAGE),
                        emptyList()
                    )
                )
                blames.lastIndex
            }
        }
        return CommitBlame(headCommit.name, blames, owners)
    }

    private fun isUnchangedSince(
        repository: Repository,
        walk: RevWalk,
        headCommit: RevCommit,
        cachedCommit: String,
        path: String,
        blobId: ObjectId
    ): Boolean = runCatching {
        var current = headCommit
        var steps = 0
        // Fails on reaching a root commit, on taking more than maxDepth steps, or on any parent
        // whose blob differs; a cached commit off the first-parent chain therefore never matches.
        while (current.name != cachedCommit) {
            if (current.parentCount == 0 || ++steps > maxDepth) return@runCatching false
            current = walk.parseCommit(current.getParent(0))
            if (blobIdAt(repository, current, path) != blobId) return@runCatching false
        }
        true
    }.getOrDefault(false)

    /**
     * Null when the path is absent or is a symlink, gitlink or tree rather than a file.
     */
    private fun blobIdAt(repository: Repository, commit: RevCommit, path: String): ObjectId? =
        TreeWalk.forPath(repository, path, commit.tree)?.use { treeWalk ->
            treeWalk.getObjectId(0).takeIf { treeWalk.getRawMode(0).isRegularFile() }
        }

    private fun Repository.openText(objectId: ObjectId): RawText = RawText(open(objectId, Constants.OBJ_BLOB).getCachedBytes(Int.MAX_VALUE))

    private fun InputStream.readBytes(size: Long): ByteArray {
        require(size <= Int.MAX_VALUE) { "The file is too large to blame" }
        return readNBytes(size.toInt())
    }

    /**
     * TYPE_MASK keeps only the type bits, so both plain and executable files match TYPE_FILE.
     */
    private fun Int.isRegularFile(): Boolean = this and FileMode.TYPE_MASK == FileMode.TYPE_FILE

    /**
     * lineMap holds, for each working-file line, an index into blames, or -1 for a line changed
     * since HEAD.
     */
    class BlameData(
        val blames: List<GitBlame>,
        val lineMap: IntArray
    )

    companion object differ {
        /** Carries [owners] of the lines of [right] over to the unchanged lines of [left]; other lines get -1. */
        fun mapLines(left: RawText, right: RawText, owners: IntArray): IntArray {
            val mapped = IntArray(left.size()) { -1 }
            var lastBase = 0
            var lastTarget = 0
            HistogramDiff().diff(RawTextComparator.DEFAULT, right, left).forEach { edit ->
                var base = lastBase
                var target = lastTarget
                // Unchanged gaps have equal length on both sides, so base and target advance in
                // step until the edit starts.
                while (base < edit.beginA) mapped[target++] = owners[base++]
                lastBase = edit.endA
                lastTarget = edit.endB
            }
            var base = lastBase
            var target = lastTarget
            // Copies the unchanged tail after the last edit.
            while (target < mapped.size && base < owners.size) mapped[target++] = owners[base++]
            return mapped
        }
    }
}
