/*
 * Answers history questions about one JGit repository: recently changed paths, per-path commit
 * lists, commit metadata with changed files, single-file patches, and the commits that last
 * touched removed lines. Every public method wraps its work in runCatching, so a failure yields an
 * empty list or null instead of an exception. Paths pass through the pathRules methods, and a null
 * from any of them drops that path or ends the call early; pathRules' tree filter, when non-null,
 * limits the diffs. findCommit relies on RepoQueries to resolve revisions. showCommit writes
 * patches into a size-capped buffer whose exception stops formatting once the cap is reached.
 */
package app.git

import com.altatix.git.GitHistoryReader
import com.altatix.git.GitLogEntry
import com.altatix.git.GitRemoval
import com.altatix.git.GitRepository
import com.altatix.git.GitShow
import com.altatix.git.blame.GitBlame
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevTree
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Holds no mutable state of its own. Each call opens and closes its own RevWalk, DiffFormatter and
 * readers, so the order of calls does not matter.
 */
class HistoryQueries(
    private val repository: Repository,
    private val pathRules: FolderScope,
    private val revisions: RepoQueries,
) {
    // Only accepted folders are considered for recent paths.
    fun recentPaths(count: Int): List<String> = runCatching {
        if (count <= 0) return@runCatching emptyList()
        // Keeps paths in first-seen order, which is newest commit first, and drops repeats.
        val paths = linkedSetOf<String>()
        // A RevWalk follows every parent, so commits brought in by merges are visited too and
        // count toward the budget.
        RevWalk(repository).use { revWalk ->
            val head = repository.resolve("HEAD") ?: return@runCatching emptyList()
            revWalk.markStart(revWalk.parseCommit(head))
            // DisabledOutputStream is enough here because only scan is called and no patch text is
            // written.
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                // A non-null scope filter limits every scan to paths inside the accepted folders.
                pathRules.toTreeFilter()?.let(formatter::setPathFilter)

                val iterator = revWalk.iterator()
                var seen = 0
                while (iterator.hasNext()) {
                    val commit = iterator.next()
                    // The counter rises before the parent check, so root and merge commits still
                    // use up the budget: count = 3 looks at three commits even if one adds no
                    // paths.
                    if (seen++ >= count) break
                    // Diff only against the first parent.
                    val parent = commit.parents.firstOrNull() ?: continue
                    // The parent is parsed through the same walk so that its tree is loaded before
                    // scan reads it.
                    val parentCommit = revWalk.parseCommit(parent)
                    val entries = formatter.scan(parentCommit.tree, commit.tree)
                    for (entry in entries) {
                        // Deleted files are skipped because their path no longer exists.
                        if (entry.changeType == DiffEntry.ChangeType.DELETE) continue
                        // Submodule entries are commits, not files, so they are left out.
                        if (entry.oldMode == FileMode.GITLINK || entry.newMode == FileMode.GITLINK) {
                            continue
                        }
                        // newPath is the added or modified path. A path for which toGitPath
                        // returns null is left out.
                        pathRules.toGitPath(entry.newPath)?.let { paths.add(it) }
                    }
                }
            }
        }
        // Example: the newest commit touches a and b, and the next one touches b and c; the result
        // is a, b, c, with b kept at its first position.
        paths.toList()
    }.getOrDefault(emptyList())

    // Commits that touched a path, without line data.
    fun blameHistory(path: String, count: Int): List<GitBlame> = runCatching {
        if (count <= 0) return@runCatching emptyList()
        // A path that sanitizePath rejects returns an empty list rather than the unfiltered
        // history.
        val gitPath = pathRules.sanitizePath(path) ?: return@runCatching emptyList()
        // With no start commit set, the log walks from HEAD and keeps at most count commits that
        // touched gitPath. commitTime is in seconds, so it is multiplied by 1000. The body is
        // everything after the first line, trimmed and cut to MESSAGE characters.
        Git.wrap(repository)
            .log()
            .addPath(gitPath)
            .setMaxCount(count)
            .call()
            .map { commit ->
                GitBlame(
                    sha = commit.name,
                    author = commit.authorIdent?.name,
                    time = commit.commitTime * 1000L,
                    subject = commit.shortMessage.take(GitRepository.SUBJECT),
                    body = commit.fullMessage
                        .substringAfter('\n', "")
                        .trim()
                        .take(GitRepository.MESSAGE),
                    lines = emptyList(),
                )
            }
    }.getOrDefault(emptyList())

    // Commit log scoped to the requested folder.
    fun getLog(path: String, count: Int): List<GitLogEntry> = runCatching {
        if (count <= 0) return@runCatching emptyList()
        val log = Git.wrap(repository).log().setMaxCount(count)
        // A null from toWorkPath also ends with an empty list. Example: a work path of "src/app/"
        // becomes the filter "src/app", while "/" trims to an empty string and logs the whole
        // repository.
        val workPath = pathRules.toWorkPath(path) ?: return@runCatching emptyList()
        // An empty work path means the whole repository, so no path filter is added.
        workPath.trimEnd('/')
            .takeIf(String::isNotEmpty)
            ?.let(log::addPath)
        // addPath only selects which commits are listed. toLogEntries still reports every in-scope
        // path each commit changed, not only the paths under the requested folder.
        val commits = log.call().toList()
        toLogEntries(commits)
    }.getOrDefault(emptyList())

    // Commit metadata and affected paths for a resolved revision.
    fun findCommit(revision: String): GitLogEntry? = runCatching {
        // WORKTREE resolves with a null sha, so it returns null on the next line; an unknown
        // revision already returns null here.
        val entry = revisions.resolveRevision(revision) ?: return@runCatching null
        val sha = entry.sha ?: return@runCatching null
        // resolveRevision gives only a sha string, so the commit is parsed again to read its trees
        // and message.
        RevWalk(repository).use { revWalk ->
            val commit = revWalk.parseCommit(ObjectId.fromString(sha))
            // Exactly one commit goes in, so exactly one entry comes out.
            toLogEntries(listOf(commit)).single()
        }
    }.getOrNull()

    // Patch for one file path in one commit.
    fun showCommit(sha: String, path: String): GitShow? = runCatching {
        // An invalid sha makes ObjectId.fromString throw, and the call then ends as null through
        // getOrNull.
        val gitPath = pathRules.sanitizePath(path) ?: return@runCatching null
        RevWalk(repository).use { revWalk ->
            val commit = revWalk.parseCommit(ObjectId.fromString(sha))
            // At most MAX_SHOW_PATCH_BYTES of patch bytes are kept.
            val buffer = CappedOutputStream(MAX_SHOW_PATCH_BYTES)
            DiffFormatter(buffer).use { formatter ->
                formatter.setRepository(repository)

                // Only the first parent is used, so a merge is shown relative to its first parent.
                // A root commit gets a null parentTree.
                val parentTree = commit.parentCount
                    .takeIf { it > 0 }
                    ?.let { revWalk.parseCommit(commit.getParent(0)).tree }
                // A plain path filter is used only when the path is in both trees, since it would
                // hide the other side of a rename.
                val pathFilter = parentTree != null &&
                    pathExistsInTree(parentTree, gitPath) &&
                    pathExistsInTree(commit.tree, gitPath)
                if (pathFilter) {
                    formatter.setPathFilter(PathFilter.create(gitPath))
                } else {
                    // The path is missing on one side, so detect renames instead.
                    formatter.setDetectRenames(true)
                    // Renames are matched at 50 percent similarity or more.
                    formatter.renameDetector?.setRenameScore(50)
                    // Rename detection needs both sides of a pair to be visible, so only the wider
                    // scope filter applies here; the entries are narrowed to gitPath below.
                    pathRules.toTreeFilter()?.let(formatter::setPathFilter)
                }

                // A root commit is compared with an empty tree, so every file shows as added.
                val entries = parentTree?.let { oldTree ->
                    formatter.scan(oldTree, commit.tree)
                } ?: formatter.scan(EmptyTreeIterator(), CanonicalTreeParser().apply {
                    repository.newObjectReader().use { reader -> reset(reader, commit.tree) }
                })

                // When the cap is hit, formatting stops mid-patch; the partial text is then
                // discarded below.
                try {
                    // An entry matches when either side is gitPath, so a rename is formatted as
                    // one patch. Example: if a.txt was renamed to b.txt, asking for a.txt matches
                    // through oldPath.
                    entries.filter { entry ->
                        entry.newPath == gitPath || entry.oldPath == gitPath
                    }.forEach(formatter::format)
                } catch (_: LimitExceededException) {
                    // The patch exceeded the size limit; the buffer records it.
                }
            }

            val limitReached = buffer.isLimitReached()
            val diff = when {
                // A truncated patch is never returned; callers see a null diff with
                // tooLarge set.
                limitReached -> null
                // An empty buffer means no entry produced output, for example when the commit did
                // not touch the path.
                buffer.size() == 0 -> null
                else -> buffer.content()
            }
            // Unlike blameHistory, the subject and body are not shortened. path echoes the
            // caller's argument, not gitPath.
            GitShow(
                sha = commit.name,
                author = commit.authorIdent?.name.orEmpty(),
                time = commit.commitTime * 1000L,
                subject = commit.shortMessage,
                body = commit.fullMessage
                    .substringAfter('\n', "")
                    .trim(),
                path = path,
                diff = diff,
                tooLarge = limitReached,
            )
        }
    }.getOrNull()

    /**
     * forPath returns null when the path is not in the tree.
     */
    private fun pathExistsInTree(tree: RevTree, path: String): Boolean =
        TreeWalk.forPath(repository, path, tree).use { it != null }

    // Removed lines of one commit, counted by the commit that last touched them.
    fun getRemovals(sha: String, count: Int): List<GitRemoval>? = runCatching {
        // Returns null when the sha is invalid, when any step throws, or when more than count
        // paths have removals.
        RevWalk(repository).use { revWalk ->
            val commit = revWalk.parseCommit(ObjectId.fromString(sha))
            // Root and merge commits have no single parent to blame against and give an empty
            // list.
            if (commit.parentCount != 1) return@runCatching emptyList()
            val parent = revWalk.parseCommit(commit.getParent(0))

            // Find removed line ranges first, then blame them in the parent.
            val removedPaths = DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                // With rename detection, deletions in a renamed file are keyed to its old path,
                // which exists in the parent.
                formatter.setDetectRenames(true)
                formatter.renameDetector?.setRenameScore(50)
                // Files above 8 MiB are handled as binary, which gives no unified patch and drops
                // them at the patch-type check.
                formatter.setBinaryFileThreshold(GitHistoryReader.MAX_TEXT_BYTES)
                pathRules.toTreeFilter()?.let(formatter::setPathFilter)

                // Only entries with an existing old side can lose lines, so additions, copies and
                // submodule entries are dropped.
                formatter.scan(parent.tree, commit.tree)
                    .filter { entry ->
                        entry.oldPath != DiffEntry.DEV_NULL &&
                            entry.oldMode != FileMode.GITLINK &&
                            entry.changeType != DiffEntry.ChangeType.ADD &&
                            entry.changeType != DiffEntry.ChangeType.COPY
                    }
                    .mapNotNull { entry ->
                        val header = runCatching {
                            // An entry whose header cannot be built is dropped rather than failing
                            // the whole call.
                            formatter.toFileHeader(entry)
                        }.getOrNull() ?: return@mapNotNull null
                        if (header.patchType != FileHeader.PatchType.UNIFIED) {
                            return@mapNotNull null
                        }
                        val ranges = header.toEditList()
                            .filter { edit -> edit.endA > edit.beginA }
                            .map { edit -> edit.beginA until edit.endA }
                        val oldPath = entry.oldPath
                        // An entry with no removed lines yields null and is dropped by mapNotNull.
                        if (ranges.isEmpty()) null else oldPath to ranges
                    }
            }

            // Null here means more paths with removals than count, unlike an empty list, which
            // means none.
            if (removedPaths.size > count) return@runCatching null
            // Blame runs only after the count check, once per path, starting at the parent.
            // Example: with count 2 and removals in three files, null is returned before any
            // blame.
            removedPaths.flatMap { (path, lineRanges) ->
                val blame = Git.wrap(repository)
                    .blame()
                    .setStartCommit(parent)
                    .setFilePath(path)
                    .setFollowFileRenames(true)
                    .call()
                    ?: return@flatMap emptyList()
                // Count removed lines by the parent commit that last touched them.
                val lineCount = blame.resultContents.size()
                val counts = mutableMapOf<String, Int>()
                lineRanges.asSequence()
                    .flatMap { range -> range.asSequence() }
                    .filter { lineNumber -> lineNumber < lineCount }
                    .forEach { lineNumber ->
                        blame.getSourceCommit(lineNumber)
                            ?.name
                            ?.let { commitSha ->
                                counts.merge(commitSha, 1, Int::plus)
                            }
                    }
                // Report the path in git-style form.
                val gitPath = pathRules.toGitPath(path) ?: return@flatMap emptyList()
                // This count is the per-commit line total and shadows the method parameter.
                counts.map { (commitSha, count) ->
                    GitRemoval(
                        path = gitPath,
                        origin = commitSha,
                        lines = count,
                    )
                }
            }
        }
    }.getOrNull()

    // Builds log entries with the paths each commit changed.
    private fun toLogEntries(commits: List<RevCommit>): List<GitLogEntry> {
        // One ObjectReader serves both the formatter and the walk. The nested use blocks close the
        // walk, then the formatter, then the reader.
        return repository.newObjectReader().use { reader ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                RevWalk(reader).use { revWalk ->
                    formatter.setReader(reader, repository.config)
                    // At score 50, a rename is one entry and is reported by its new path rather
                    // than as a delete plus an add.
                    formatter.setDetectRenames(true)
                    formatter.renameDetector?.setRenameScore(50)
                    pathRules.toTreeFilter()?.let(formatter::setPathFilter)

                    commits.map { commit ->
                        // Re-parse the commit with this walk.
                        val rev = revWalk.parseCommit(commit.id)
                        // Merge commits get an empty path list.
                        val diffEntries = when (rev.parentCount) {
                            // A root commit is diffed against an empty tree, so all its files
                            // count as added.
                            0 -> formatter.scan(
                                EmptyTreeIterator(),
                                CanonicalTreeParser().also { parser ->
                                    parser.reset(reader, rev.tree)
                                },
                            )
                            1 -> {
                                val parent = revWalk.parseCommit(rev.getParent(0))
                                formatter.scan(parent.tree, rev.tree)
                            }
                            else -> emptyList()
                        }

                        // distinct removes repeats, such as two entries that toGitPath maps to the
                        // same path.
                        val paths = diffEntries
                            .asSequence()
                            .filter { entry ->
                                entry.oldMode != FileMode.GITLINK &&
                                    entry.newMode != FileMode.GITLINK
                            }
                            .map { entry ->
                                val path = when (entry.changeType) {
                                    // A deleted file is reported by its old path, since its new
                                    // path is the null path.
                                    DiffEntry.ChangeType.DELETE -> entry.oldPath
                                    else -> entry.newPath
                                }
                                pathRules.toGitPath(path)
                            }
                            .filterNotNull()
                            .distinct()
                            .toList()

                        // commitTime is in seconds, and the entry stores milliseconds.
                        GitLogEntry(
                            sha = rev.name,
                            author = rev.authorIdent?.name.orEmpty(),
                            time = rev.commitTime * 1000L,
                            subject = rev.shortMessage,
                            body = rev.fullMessage
                                .substringAfter('\n', "")
                                .trim(),
                            files = paths,
                        )
                    }
                }
            }
        }
    }

    /**
     * Buffers bytes in memory up to maxBytes and throws LimitExceededException at the first write
     * that would exceed that. limitReached stays true from then on.
     */
    private class CappedOutputStream(
        private val maxBytes: Int,
    ) : OutputStream() {
        private val out = ByteArrayOutputStream()
        private var limitReached = false

        fun isLimitReached(): Boolean = limitReached

        fun size(): Int = out.size()

        /**
         * Patch bytes are read as UTF-8.
         */
        fun content(): String = out.toString(Charsets.UTF_8)

        override fun write(value: Int) {
            // The single-byte path checks the size before writing, so the buffer can fill to
            // exactly maxBytes. Example with maxBytes 3: three bytes are stored, and the fourth
            // sets the flag and throws.
            if (out.size() >= maxBytes) {
                limitReached = true
                throw LimitExceededException()
            }
            out.write(value)
        }

        override fun write(bytes: ByteArray, off: Int, len: Int) {
            // An empty write returns before the check, so it never trips the cap, even when the
            // buffer is full.
            if (len <= 0) return
            // A chunk that would cross the cap is refused whole, so the buffer never holds more
            // than maxBytes and never ends in a partly written chunk.
            if (out.size() + len > maxBytes) {
                limitReached = true
                throw LimitExceededException()
            }
            out.write(bytes, off, len)
        }
    }

    /**
     * With no stack trace and no suppression this is cheap to throw; it only signals the size cap
     * and is caught in showCommit.
     */
    private class LimitExceededException : RuntimeException(null, null, false, false)

    companion object {
        /**
         * The limit counts encoded patch bytes, not characters.
         */
        private const val MAX_SHOW_PATCH_BYTES = 1_500_000
    }
}
