package app.git

import com.altatix.git.GitChange
import com.altatix.git.GitFileStamp
import com.altatix.git.GitIndexEntry
import com.altatix.git.GitRevision
import com.altatix.git.GitStaged
import com.altatix.git.WorktreeIds

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import kotlin.text.Charsets

import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffEntry.ChangeType
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RenameDetector
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.ObjectReader
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Read-only queries against a repository, its index and its working tree, with every
 * path mapped through [pathRules].
 */
class RepoStatus(
    private val repository: Repository,
    private val workTree: Path,
    private val pathRules: FolderScope,
    private val worktreeIds: WorktreeIds?,
) {
    /**
     * This is resolved once, on first use, not when the object is built.
     */
    private val workDir by lazy { pathRules.resolveReal(workTree) }

    /**
     * [base] must be a commit; [target] may be the working tree, a second commit, or the
     * same [base] (an empty range → no changes).
     */
    fun changesBetween(base: GitRevision, target: GitRevision): List<GitChange> {
        require(!base.isWorktree) { "The base of a range is a commit" }
        // Two commits with the same non-null sha give an empty range. A null sha never matches, so
        // it falls through to a real diff.
        if (!target.isWorktree && base.sha != null && base.sha == target.sha) return emptyList()
        if (!target.isWorktree) return commitChanges(base, target)

        repository.newObjectReader().use { reader ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                formatter.isDetectRenames = true
                // A deleted and an added file are paired as a rename only when they are at least
                // 50% similar.
                formatter.renameDetector?.setRenameScore(50)
                // With no filter, the whole repository is diffed.
                pathRules.toTreeFilter()?.let(formatter::setPathFilter)

                val entries = formatter.scan(treeIterator(base, reader), treeIterator(target, reader))
                return toGitChanges(entries)
            }
        }
    }

    private fun commitChanges(base: GitRevision, target: GitRevision): List<GitChange> =
        repository.newObjectReader().use { reader ->
            val entries = diffTrees(base, target, reader)
            // An empty diff returns before any rename work.
            if (entries.isEmpty()) return emptyList()

            // Renames are only looked for when the diff has both additions and deletions.
            val added = entries.count { it.changeType == ChangeType.ADD }
            val deleted = entries.count { it.changeType == ChangeType.DELETE }
            // A rename pairs a deleted path with an added one, so without both kinds there is
            // nothing to pair. Skipping the detector avoids reading blobs for nothing.
            val reconciled = if (added > 0 && deleted > 0) {
                RenameDetector(repository).run {
                    setRenameScore(50)
                    addAll(entries)
                    compute(reader, null)
                }
            } else entries

            toGitChanges(reconciled)
        }

    /** A commit-to-commit diff of the two trees, restricted to [pathRules]. */
    fun diffTrees(base: GitRevision, target: GitRevision, reader: ObjectReader): List<DiffEntry> {
        require(!base.isWorktree && !target.isWorktree) { "Both sides of a commit diff are commits" }

        TreeWalk(repository, reader).use { walk ->
            walk.addTree(treeIterator(base, reader))
            walk.addTree(treeIterator(target, reader))
            walk.isRecursive = true
            // ANY_DIFF drops paths that are identical on both sides. Combined with the scope
            // filter, only changed paths in scope reach the scan.
            walk.filter = pathRules.toTreeFilter()?.let { AndTreeFilter.create(it, TreeFilter.ANY_DIFF) }
                ?: TreeFilter.ANY_DIFF

            // scan needs exactly the two trees added above.
            return DiffEntry.scan(walk)
        }
    }

    private fun toGitChanges(entries: List<DiffEntry>): List<GitChange> = entries
        .mapNotNull { entry ->
            // A change of a submodule's commit carries a gitlink on either side and is skipped.
            if (entry.oldMode == FileMode.GITLINK || entry.newMode == FileMode.GITLINK) return@mapNotNull null

            // DEV_NULL marks the missing side of an add or delete. Any side that is missing or
            // outside pathRules becomes null.
            val old = entry.oldPath.takeUnless { it == DiffEntry.DEV_NULL }?.let(pathRules::toGitPath)
            val new = entry.newPath.takeUnless { it == DiffEntry.DEV_NULL }?.let(pathRules::toGitPath)

            when (entry.changeType) {
                // A copy leaves its source in place, so only the new path is reported.
                ChangeType.ADD, ChangeType.COPY -> new?.let { GitChange(it, null, "added") }
                ChangeType.DELETE -> old?.let { GitChange(it, null, "deleted") }
                // A rename counts only when both of its paths map.
                ChangeType.RENAME -> if (old != null && new != null) GitChange(new, old, "renamed") else null
                else -> new?.let { GitChange(it, null, "modified") }
            }
        }
        .sortedWith(ChangePathComparator())

    /** Null for a binary blob, a file past [MAX_FILE_BYTES], or a path that does not resolve. */
    fun readFileContent(revision: GitRevision, path: String): String? {
        val bytes = if (revision.isWorktree) {
            val file = pathRules.resolveInside(workTree, path, workDir) ?: return null
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (Files.size(file) > MAX_FILE_BYTES) return null
            Files.readAllBytes(file)
        } else {
            val raw = pathRules.sanitizePath(path) ?: return null
            readBlob(revision, raw) ?: return null
        }
        // This uses JGit's binary heuristic, which looks for NUL bytes near the start.
        if (RawText.isBinary(bytes)) return null

        // Bytes that are not valid UTF-8 are replaced, not rejected.
        return String(bytes, Charsets.UTF_8)
    }

    private fun readBlob(revision: GitRevision, rawPath: String): ByteArray? = RevWalk(repository).use { walk ->
        val commit = walk.parseCommit(ObjectId.fromString(revision.sha))
        TreeWalk.forPath(repository, rawPath, commit.tree)?.use { treeWalk ->
            // Only a regular file has a blob worth reading.
            if ((treeWalk.getRawMode(0) and FileMode.TYPE_MASK) != FileMode.TYPE_FILE) {
                null
            } else {
                val loader = repository.open(treeWalk.getObjectId(0), Constants.OBJ_BLOB)
                // The blob's size is checked before its bytes are loaded.
                if (loader.size > MAX_FILE_BYTES) null else loader.bytes
            }
        }
    }

    /** Size and modification time of a working-tree file, or null. */
    fun fileStamp(path: String): GitFileStamp? = runCatching {
        // Any exception in this block yields null, including a file that vanishes between
        // resolving and reading.
        val file = pathRules.resolveInside(workTree, path, workDir) ?: return null
        val attributes = Files.readAttributes(file, BasicFileAttributes::class.java)
        // readAttributes follows symlinks, so a link to a regular file is stamped with its
        // target's size and time.
        if (!attributes.isRegularFile) return null

        GitFileStamp(attributes.size(), attributes.lastModifiedTime().toInstant())
    }.getOrNull()

    /** Paths of the files in the commit's tree, submodules left out. */
    fun trackedPaths(revision: GitRevision): List<String> {
        require(!revision.isWorktree) { "The working tree is listed by the workspace, which knows what is ignored" }

        RevWalk(repository).use { walk ->
            TreeWalk(repository).use { tw ->
                tw.addTree(walk.parseCommit(ObjectId.fromString(revision.sha)).tree)
                tw.isRecursive = true
                pathRules.toTreeFilter()?.let { tw.filter = it }

                return buildList {
                    while (tw.next()) {
                        // Gitlinks are submodule commits, not files.
                        if (tw.getFileMode(0) == FileMode.GITLINK) continue
                        pathRules.toGitPath(tw.pathString)?.let { add(it) }
                    }
                }
            }
        }
    }

    /** Path → blob id for every file in the commit's tree, submodules left out. */
    fun blobIds(revision: GitRevision): Map<String, String> {
        require(!revision.isWorktree) { "The working tree has no blob ids until its files are read" }

        RevWalk(repository).use { walk ->
            TreeWalk(repository).use { tw ->
                tw.addTree(walk.parseCommit(ObjectId.fromString(revision.sha)).tree)
                tw.isRecursive = true
                pathRules.toTreeFilter()?.let { tw.filter = it }

                return buildMap {
                    while (tw.next()) {
                        if (tw.getFileMode(0) == FileMode.GITLINK) continue
                        pathRules.toGitPath(tw.pathString)?.let { this[it] = tw.getObjectId(0).name }
                    }
                }
            }
        }
    }

    /**
     * Folder-relative path → stage-0 index entry, submodules left out; empty if the
     * index cannot be read.
     */
    fun stagedEntries(): Map<String, GitStaged> = runCatching {
        val cache = repository.readDirCache()
        // A capacity of twice the entry count keeps the map below the default load factor, so it
        // never rehashes while filling.
        HashMap<String, GitStaged>(cache.entryCount * 2).apply {
            for (i in 0 until cache.entryCount) {
                val entry = cache.getEntry(i)
                // Stages 1 to 3 hold merge-conflict versions. Only the resolved stage-0 entry is
                // kept.
                if (entry.stage != 0 || entry.fileMode == FileMode.GITLINK) continue
                this[pathRules.toGitPath(entry.pathString) ?: continue] =
                    GitStaged(entry.objectId.name, entry.length.toLong(), entry.lastModifiedInstant.toEpochMilli())
            }
        }
    }.getOrDefault(emptyMap())

    /** Folder-relative paths of all index entries, submodules left out; empty if the index cannot be read. */
    fun indexPaths(): Set<String> = runCatching {
        val cache = repository.readDirCache()
        HashSet<String>(cache.entryCount * 2).apply {
            for (i in 0 until cache.entryCount) {
                val entry = cache.getEntry(i)
                if (entry.fileMode == FileMode.GITLINK) continue
                pathRules.toGitPath(entry.pathString)?.let { add(it) }
            }
        }
    }.getOrDefault(emptySet())

    /**
     * Like [indexPaths], with sizes, modification times and the skip-worktree flag;
     * skip-worktree entries only when [includeSkipped].
     */
    fun indexEntries(includeSkipped: Boolean): List<GitIndexEntry> = runCatching {
        val cache = repository.readDirCache()
        ArrayList<GitIndexEntry>(cache.entryCount).apply {
            // The index is sorted by path and then by stage, so the repeated stages of a
            // conflicted path are adjacent and only the first one is kept. Dropping skip-worktree
            // entries first means a later stage of the same path can still be added.
            var last: String? = null
            for (i in 0 until cache.entryCount) {
                val entry = cache.getEntry(i)
                if (entry.fileMode == FileMode.GITLINK) continue
                val skipped = entry.isSkipWorkTree
                if (skipped && !includeSkipped) continue
                val path = pathRules.toGitPath(entry.pathString) ?: continue
                // Merge-conflict entries repeat a path across stages.
                if (path == last) continue
                last = path

                add(GitIndexEntry(path, entry.length.toLong(), entry.lastModifiedInstant.toEpochMilli(), skipped))
            }
        }
    }.getOrDefault(emptyList())

    private class ChangePathComparator : Comparator<GitChange> {
        // Ordering is by path alone. sortedWith is stable, so entries with equal paths keep their
        // scan order.
        override fun compare(a: GitChange, b: GitChange): Int = compareValues(a.path, b.path)
    }

    /**
     * The working tree is read through [worktreeIds] when there is one, otherwise straight
     * from disk; a commit is read through its tree.
     */
    private fun treeIterator(revision: GitRevision, reader: ObjectReader): AbstractTreeIterator {
        if (revision.isWorktree) {
            return worktreeIds?.let { CachingFileTreeIterator(repository, it) } ?: FileTreeIterator(repository)
        }

        return CanonicalTreeParser().apply {
            // The walk only parses the commit. The tree is read through the shared reader.
            RevWalk(reader).use { walk ->
                reset(reader, walk.parseCommit(ObjectId.fromString(revision.sha)).tree)
            }
        }
    }

    private companion object {
        // Files larger than this are not read.
        const val MAX_FILE_BYTES: Long = 1_500_000
    }
}
