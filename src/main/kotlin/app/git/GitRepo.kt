/*
 * GitRepo wraps one JGit repository together with the FolderScope that limits paths to the
 * requested folder. Branch, ref and range lookups go to RepoQueries, index and tree reads to
 * RepoStatus, and log and commit queries to HistoryQueries; all three share the same repository
 * and scope. Line blame is computed here, first from a process-wide BlameLoader and otherwise from
 * a live JGit blame. The companion validates a root and scope before building a repository, and
 * closing the GitRepo closes that repository.
 */
package app.git

import com.altatix.git.GitChange
import com.altatix.git.GitFileStamp
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryReader
import com.altatix.git.GitIndexEntry
import com.altatix.git.GitLogEntry
import com.altatix.git.GitRange
import com.altatix.git.GitRefInfo
import com.altatix.git.GitRemoval
import com.altatix.git.GitRepository
import com.altatix.git.GitRevision
import com.altatix.git.GitShow
import com.altatix.git.GitStaged
import com.altatix.git.GitUser
import com.altatix.git.WorktreeIds
import com.altatix.git.LineEdit
import com.altatix.git.blame.GitBlame
import com.altatix.git.repo.KeptRepositories
import com.altatix.git.scope.WorkspaceTopologyScanner
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * The constructor is private, so instances come only from open or openRepository, which pair the
 * repository with a matching scope.
 */
class GitRepo private constructor(
    private val repository: Repository,
    private val resolver: FolderScope,
    worktreeIds: WorktreeIds? = null
) : AutoCloseable {
    private val workTree = repository.workTree.toPath()
    private val queries = RepoQueries(repository, resolver)
    /**
     * Only RepoStatus receives the worktree ids; when openRepository builds the repo they are
     * null.
     */
    private val stage = RepoStatus(repository, workTree, resolver, worktreeIds)
    /**
     * HistoryQueries reuses the same RepoQueries instance instead of building its own.
     */
    private val history = HistoryQueries(repository, resolver, queries)

    val branch: String? get() = queries.branchName()
    val head: GitRevision? get() = revisionOf("HEAD")
    fun listBranches(): List<String> = queries.listBranches()
    val defaultBranch: String? get() = queries.defaultBranch()
    val remoteDefaultBranch: String? get() = queries.remoteDefaultBranch()
    val user: GitUser? get() = queries.userFromConfig()
    fun getRemoteUrl(remoteName: String = "origin"): String? = queries.remoteUrl(remoteName)
    fun revisionOf(spec: String): GitRevision? = queries.resolveRevision(spec)
    val isClean: Boolean get() = !queries.isDirty()
    val stateHash: String get() = queries.computeStateHash()

    fun listRefs(limit: Int = 40): List<GitRefInfo> = queries.listRecentRefs(limit)
    fun workingRange(): GitRange? = queries.diffRange()
    /**
     * The lambda lets the dirty check use the caller's cached status instead of a fresh scan of
     * the working tree.
     */
    fun rangeOf(statusCache: WorkingCopyStatusCache): GitRange? =
        queries.diffRange { queries.hasChanges(statusCache.statusFor(repository)) }

    fun mergeBase(left: String, right: String): String? = queries.mergeBase(left, right)

    fun diffRevisions(left: GitRevision, right: GitRevision): List<GitChange> =
        stage.changesBetween(left, right)

    fun readFile(revision: GitRevision, path: String): String? = stage.readFileContent(revision, path)

    fun stampOf(path: String): GitFileStamp? = stage.fileStamp(path)

    fun listFiles(revision: GitRevision): List<String> {
        // A worktree revision throws IllegalArgumentException here rather than returning a partial
        // list.
        require(!revision.isWorktree) {
            "The working tree is listed by the workspace, which knows what is ignored"
        }
        return stage.trackedPaths(revision)
    }

    fun blobIds(revision: GitRevision): Map<String, String> {
        return stage.blobIds(revision)
    }

    val stagedFiles: Map<String, GitStaged> get() = stage.stagedEntries()

    val stagedPaths: Set<String> get() = stage.indexPaths()

    fun listIndex(includeSkipped: Boolean): List<GitIndexEntry> = stage.indexEntries(includeSkipped)

    fun recentPaths(limit: Int): List<String> =
        history.recentPaths(limit)

    /**
     * runCatching is inline, so the early `return null`s leave blameRange directly; any exception
     * thrown inside also ends as null.
     */
    fun blameRange(relativePath: String, startLine: Int, endLine: Int): List<GitBlame>? = runCatching {
        val path = resolver.sanitizePath(relativePath) ?: return null
        if (!isRegularTrackedFile(path)) return null
        // The shared loader is consulted first; a null result falls through to a full JGit blame
        // with rename following.
        val cached = blameCache.get().blame(repository, path)
        val lineCount: Int
        val blameAt: (Int) -> GitBlame?
        if (cached != null) {
            lineCount = cached.lineMap.size
            // A lineMap value of -1 means the line has no blame entry; it maps to null and is
            // later reported as not committed.
            blameAt = { i -> cached.lineMap[i].takeIf { it != -1 }?.let { cached.blames[it] } }
        } else {
            val blameResult = Git.wrap(repository).blame().setFilePath(path).setFollowFileRenames(true).call()
                ?: return null
            lineCount = blameResult.resultContents.size()
            // Blames are memoised per commit sha, so many lines from one commit build a single
            // GitBlame.
            val resolvedBlames = HashMap<String, GitBlame>()
            blameAt = { i ->
                blameResult.getSourceCommit(i)?.let { commit ->
                    val sha = commit.name
                    resolvedBlames.getOrPut(sha) {
                        GitBlame(
                            sha = sha,
                            author = commit.authorIdent?.name,
                            time = commit.commitTime * 1000L,
                            subject = commit.shortMessage.take(GitRepository.SUBJECT),
                            body = commit.fullMessage.substringAfter('\n', "").trim().take(GitRepository.MESSAGE),
                            lines = emptyList()
                        )
                    }
                }
            }
        }
        // An empty file yields an empty list, not null.
        if (lineCount == 0) return emptyList()
        // Clamping example: start 0, end 500 on a 120-line file gives 1..120. A start of 200 gives
        // lower 200 and upper 120, an empty loop and an empty result.
        val lower = startLine.coerceAtLeast(1)
        val upper = endLine.coerceAtLeast(startLine).coerceAtMost(lineCount)
        // Insertion order is kept while grouping, and every line with no commit shares the "" key,
        // so all uncommitted lines form a single group.
        val bySha = LinkedHashMap<String, Pair<GitBlame?, MutableList<Int>>>()
        for (line in lower..upper) {
            // Requested lines are 1-based; blameAt takes 0-based indexes.
            val chunk = blameAt(line - 1)
            val key = chunk?.sha.orEmpty()
            bySha.getOrPut(key) { Pair(chunk, mutableListOf()) }.second.add(line)
        }
        // Groups are sorted newest first, and uncommitted groups have a null time that counts as
        // Long.MAX_VALUE, so they come first.
        bySha.values.map { (chunk, lineNums) ->
            chunk?.copy(lines = lineNums) ?: GitBlame(null, null, null, "Not committed yet", "", lineNums)
        }.sortedByDescending { it.time ?: Long.MAX_VALUE }
    }.getOrNull()

    fun blameHistory(path: String, count: Int): List<GitBlame> = history.blameHistory(path, count)

    fun logFile(path: String, limit: Int): List<GitLogEntry> =
        history.getLog(path, limit)

    fun findCommit(revision: String): GitLogEntry? = history.findCommit(revision)

    fun show(path: String, sha: String): GitShow? = history.showCommit(sha, path)

    fun history(sinceMs: Long?, start: String?): GitHistory {
        val reader = historyFor(start)
        // With no start, the reader walks from HEAD but is handed the current branch name, which
        // may be null on a detached HEAD.
        return reader.read(start ?: branch, sinceMs)
    }

    fun historyFor(start: String?): GitHistoryReader = GitHistoryReader(repository, resolver, start ?: "HEAD")

    fun removals(sha: String, limit: Int = 200): List<GitRemoval>? =
        history.getRemovals(sha, limit)

    override fun close() = repository.close()

    /**
     * True when the path is a regular file in the working tree, or, when it is missing there,
     * a regular file in the index or in the HEAD tree.
     */
    private fun isRegularTrackedFile(path: String): Boolean {
        // Symlinks are not followed. A symlink in the working tree is not a regular file here and
        // falls through to the index and HEAD checks.
        val file = workTree.resolve(path)
        if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) return false
        if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return true
        // Any index entry counts as tracked, whatever its mode. A failure reading the index counts
        // as untracked.
        val tracked = runCatching { repository.readDirCache().findEntry(path) >= 0 }.getOrDefault(false)
        if (tracked) return true
        val head = runCatching { repository.resolve("HEAD") }.getOrNull() ?: return false
        return runCatching {
            RevWalk(repository).use { walk ->
                val commit = walk.parseCommit(head)
                // The mode mask accepts only plain files in HEAD, so symlinks, submodules and
                // trees return false, as does a path absent from HEAD.
                TreeWalk.forPath(repository, path, commit.tree)?.use { treeWalk ->
                    treeWalk.getRawMode(0) and FileMode.TYPE_MASK == FileMode.TYPE_FILE
                } ?: false
            }
        }.getOrDefault(false)
    }

    companion object {
        /**
         * One loader is shared by all GitRepo instances and read on every blameRange call. It
         * starts with a no-op store until setCache or registerBlameStore swaps it.
         */
        private val blameCache = AtomicReference(BlameLoader(BlameStore.noop))

        /**
         * The kept-repositories factory reuses the same root and scope checks as openRepository.
         */
        fun createKeptRepositories(): KeptRepositories =
            KeptRepositories { path, scope -> resolveRepository(path, scope) }

        fun registerBlameStore(store: BlameStore) = setCache(BlameLoader(store))

        fun setCache(blameLoader: BlameLoader) {
            blameCache.set(blameLoader)
        }

        fun open(entry: KeptRepositories.RepoEntry): GitRepo = GitRepo(entry.repository, entry.resolver, entry.worktreeIds)

        /**
         * Returns null whenever resolveRepository rejects the root or scope.
         */
        fun openRepository(root: Path, scope: String = ""): GitRepo? =
            resolveRepository(root, scope)?.let { (repository, resolver) ->
                GitRepo(repository, resolver)
            }

        /**
         * Reads only the index file header and opens no Repository. Returns null if the root
         * cannot be resolved, no git dir is found, or the header cannot be read.
         */
        fun countIndexEntries(root: Path): Int? {
            val top = runCatching { root.toRealPath() }.getOrNull() ?: return null
            val location = FileRepositoryBuilder().findGitDir(top.toFile()).gitDir ?: return null
            val indexFile = location.toPath().resolve("index")
            return WorkspaceTopologyScanner.readIndexHeader(indexFile)?.entryCount
        }

        private fun resolveRepository(root: Path, scope: String): Pair<Repository, FolderScope>? {
            // The root must exist, and its real path, with symlinks resolved, is what the worktree
            // is compared against.
            val expected = runCatching { root.toRealPath() }.getOrNull() ?: return null
            if (scope.isNotEmpty()) {
                // Rejects empty, "." and ".." segments, so "a//b", "a/" and "../x" all fail before
                // any filesystem access.
                val segments = scope.split('/')
                if (segments.any { it.isEmpty() || it == "." || it == ".." }) return null
            }
            val requested = if (scope.isEmpty()) {
                expected
            } else {
                runCatching { expected.resolve(scope).toRealPath() }.getOrNull() ?: return null
            }

            // readEnvironment lets GIT_* environment variables affect which git dir is found.
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(requested.toFile())
            if (builder.gitDir == null) return null
            val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
            val workTree = runCatching { repository.workTree.toPath().toRealPath() }.getOrNull()
            // With a scope, the found worktree must be exactly the requested folder. Without one,
            // the root only has to lie inside the worktree.
            val exactRequestedRepository = scope.isNotEmpty() && workTree == requested
            val discoversExpectedRepository = scope.isEmpty() && workTree != null && expected.startsWith(workTree)
            if (
                repository.isBare ||
                workTree == null ||
                (scope.isNotEmpty() && !exactRequestedRepository) ||
                (scope.isEmpty() && !discoversExpectedRepository)
            ) {
                // The repository was already built, so it is closed before rejecting a bare
                // repository or a mismatched worktree.
                repository.close()
                return null
            }
            val resolver = if (scope.isNotEmpty()) {
                FolderScope.of(prefix = "", requested = scope)
            } else {
                // Example: worktree /w and root /w/a/b give the prefix "a/b/", while a root equal
                // to the worktree gives "".
                FolderScope.of(
                    prefix = workTree.relativize(expected).joinToString("/").let { if (it.isEmpty()) "" else "$it/" },
                    requested = ""
                )
            }
            return repository to resolver
        }

        /**
         * Myers diff of two texts by line, as 1-based line ranges.
         */
        fun diffLines(old: String, new: String): List<LineEdit> =
            DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.MYERS).diff(
                RawTextComparator.DEFAULT,
                RawText(old.toByteArray(Charsets.UTF_8)),
                RawText(new.toByteArray(Charsets.UTF_8))
            ).map { edit ->
                LineEdit(
                    baseStart = edit.beginA + 1,
                    baseLines = edit.endA - edit.beginA,
                    headStart = edit.beginB + 1,
                    headLines = edit.endB - edit.beginB
                )
            }
    }
}
