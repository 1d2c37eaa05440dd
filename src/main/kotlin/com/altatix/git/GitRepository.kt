package com.altatix.git

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.internal.storage.file.ObjectDirectory
import org.eclipse.jgit.internal.storage.file.PackMidx
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.ObjectReader
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * The general Git place. It names commits and branches, mines `git blame`,
 * reads the message and diff behind a commit, and turns two commits into the
 * changed files between them. JGit does the reading:
 *
 *   GitRepository.find(folder)?.use { git ->
 *     git.changes(git.resolve("BASE")!!, git.resolve("HEAD")!!)
 *   }
 */
class GitRepository private constructor(
    private val repository: Repository,
    private val paths: GitPaths,
    // Set only for a handle out of [shared], whose worktree ids outlive the
    // handle. A one-off handle works out its own ids and throws them away with it.
    private val ids: WorktreeIds? = null,
) : AutoCloseable {
    /** The repository's working tree. */
    val worktree: Path = repository.workTree.toPath()

    /** The checked-out branch, or null on a detached HEAD. */
    fun branch(): String? = runCatching { repository.fullBranch }.getOrNull()
        ?.takeIf { it.startsWith(Constants.R_HEADS) }
        ?.removePrefix(Constants.R_HEADS)

    /** The commit HEAD points to, with the short name a person reads first. */
    fun head(): GitRevision? = resolve("HEAD")

    /**
     * Every branch worth naming: this clone's own, then the remote's as
     * `origin/main`, each most recently committed first. A remote-tracking
     * branch whose local twin exists is never shown. Remote HEADs are never
     * shown.
     */
    fun branches(): List<String> = runCatching {
        // One walk serves both lists, so each commit is parsed once.
        RevWalk(repository).use { walk ->
            val mine = branchesNamed(walk, Constants.R_HEADS)
            val local = mine.toSet()
            val theirs = branchesNamed(walk, Constants.R_REMOTES)
                .filter { it.substringAfter('/') !in local && !it.endsWith("/HEAD") }
            mine + theirs
        }
    }.getOrDefault(emptyList())

    /**
     * The branch a change to this checkout belongs on, or null when there is
     * none to name. The remote's HEAD wins, then the usual names of one, then
     * the checked-out branch, then any branch.
     */
    fun defaultBranch(): String? {
        val branches = branches()
        val remote = runCatching { repository.exactRef("refs/remotes/origin/HEAD") }.getOrNull()
            ?.takeIf { it.isSymbolic }?.target?.name?.removePrefix(Constants.R_REMOTES)
        // For an origin/HEAD pointing at origin/main, "main" is tried first, then "origin/main",
        // then the usual names; the first that branches() lists wins. Since branches() hides a
        // remote branch with a local twin, the local name is found first.
        return (listOfNotNull(remote?.substringAfter('/'), remote) +
            listOf("main", "master", "develop", ORIGIN + "main", ORIGIN + "master"))
            .firstOrNull { it in branches }
            ?: branch()
            ?: branches.firstOrNull()
    }

    /**
     * The default branch as the remote has it when `origin/` names one, and
     * the plain name otherwise.
     */
    fun mainLine(): String? {
        val branch = defaultBranch() ?: return null
        if (branch.startsWith(ORIGIN)) return branch
        val remote = ORIGIN + branch
        // For example, a default of "main" with origin/main present gives "origin/main".
        return if (resolve(remote) != null) remote else branch
    }

    /** Who the `user.*` config names, or null when it has no email. */
    fun user(): GitUser? = runCatching {
        // No email means no user, though the name may be empty.
        val email = repository.config.getString("user", null, "email")?.trim().orEmpty()
        if (email.isEmpty()) {
            null
        } else {
            GitUser(
                name = repository.config.getString("user", null, "name")?.trim().orEmpty(),
                email = email,
            )
        }
    }.getOrNull()

    /** The URL the named remote is configured with, or null when it has none. */
    fun remoteUrl(name: String = "origin"): String? =
        runCatching { repository.config.getString("remote", name, "url") }
            .getOrNull()?.trim()
            ?.ifEmpty { null }

    /**
     * The commit something names: a branch, a tag, a sha, or `HEAD`. Null for
     * a blank or overlong name, or one that names no commit.
     */
    fun resolve(rev: String): GitRevision? {
        // The working tree is no commit, so it is named without asking Git.
        if (rev == WORKTREE) return GitRevision(rev = rev, sha = null, label = "Working tree")
        // Names over 200 characters are refused before Git parses them.
        if (rev.isBlank() || rev.length > 200) return null
        // "^{commit}" peels an annotated tag down to its commit. A name for a tree or blob fails
        // and gives null.
        val id = runCatching { repository.resolve("$rev^{commit}") }.getOrNull() ?: return null
        val label = when {
            // An abbreviated sha is labelled by the first SHORT characters of the full one, and
            // any other name by itself. For example, "a1b2c" resolving to "a1b2c3d4e5…" gives
            // "a1b2c3d4", while "main" stays "main". The comparison ignores case.
            !rev.equals(id.name, true) -> if (id.name.startsWith(rev.lowercase())) id.name.take(SHORT) else rev
            else -> id.name.take(SHORT)
        }
        return GitRevision(rev = rev, sha = id.name, label = label)
    }

    /** Whether the working tree differs from what HEAD commits. */
    fun dirty(): Boolean = runCatching { !Git.wrap(repository).status().call().isClean }.getOrDefault(false)

    /**
     * A token over where HEAD and every ref point and the index's state, for
     * whatever cached one to decide whether it is still true: the first 16
     * bytes of a SHA-256, in hex.
     */
    fun state(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        fun add(part: String) {
            digest.update(part.toByteArray())
            // A zero byte ends each part, so "ab"+"c" and "a"+"bc" hash differently.
            digest.update(0)
        }
        // HEAD's target is the branch it names, so switching branches at the same commit changes
        // the token.
        runCatching { repository.exactRef("HEAD") }.getOrNull()?.let { add("${it.target.name} ${it.objectId?.name}") }
        // Refs are sorted by name so the token does not depend on the order the ref database lists
        // them.
        runCatching { repository.refDatabase.refs }.getOrDefault(emptyList())
            .sortedWith(compareBy { it.name }).forEach { add("${it.name} ${it.objectId?.name}") }
        // The index file's size and time stand in for what is staged.
        runCatching { repository.indexFile }.getOrNull()
            ?.let { add("${it.length()} ${it.lastModified()}") }
        // This keeps 16 of the digest's 32 bytes, so the token is 32 hex characters.
        return HexFormat.of().formatHex(digest.digest(), 0, 16)
    }

    /**
     * Branches, remote branches and tags, each kind capped, then the last
     * [commits] commits from HEAD.
     */
    fun refs(commits: Int = 40): List<GitRefInfo> {
        val out = mutableListOf<GitRefInfo>()
        RevWalk(repository).use { walk ->
            val current = branch()

            // A missing id, or one that is not a commit, gives null.
            fun commitOf(id: ObjectId?) = id?.let { runCatching { walk.parseCommit(it) }.getOrNull() }

            // Each kind is sorted and capped on its own. Within branches the checked-out one comes
            // first, then the rest by commit time, newest first. Only the first MAX_REFS of each
            // kind are kept.
            listOf(Constants.R_HEADS to "branch", Constants.R_REMOTES to "remote", Constants.R_TAGS to "tag")
                .forEach { (space, kind) ->
                    out += repository.refDatabase.getRefsByPrefix(space)
                        .filter { !it.isSymbolic }
                        .mapNotNull {
                            val peeled = repository.refDatabase.peel(it)
                            // Annotated tags are peeled to what they tag. A ref that does not end
                            // at a commit is dropped.
                            val commit = commitOf(peeled.peeledObjectId ?: peeled.objectId) ?: return@mapNotNull null
                            GitRefInfo(
                                name = it.name.removePrefix(space),
                                kind = kind,
                                sha = commit.name,
                                subject = commit.shortMessage.take(SUBJECT),
                                time = commit.commitTime * 1000L,
                            )
                        }
                        .sortedWith(
                            compareByDescending<GitRefInfo> { kind == "branch" && it.name == current }
                                .thenByDescending { it.time },
                        )
                        .take(MAX_REFS)
                }
            // A detached checkout has a real position that no ref names.
            commitOf(runCatching { repository.resolve("HEAD") }.getOrNull())?.let { head ->
                walk.reset()
                // The walk had only parsed commits until now. After the reset it walks back from
                // HEAD, and take stops after [commits].
                walk.markStart(head)
                walk.take(commits).forEach {
                    out += GitRefInfo(it.name.take(SHORT), "commit", it.name, it.shortMessage.take(SUBJECT), it.commitTime * 1000L)
                }
            }
        }
        return out
    }

    /**
     * A sensible range for a tree on a feature branch. Unsaved work comes
     * first because it is what a person is looking at; then the branch since
     * it left one of the usual main branches; then the last commit.
     */
    fun suggestedRange(): GitRange? {
        val head = head() ?: return null
        // Unsaved work outranks any commit range.
        if (dirty()) return GitRange("HEAD", WORKTREE, "Uncommitted changes")
        val branch = branch()
        // The checked-out branch is never taken as its own base.
        listOf("main", "master", "develop", ORIGIN + "main", ORIGIN + "master")
            .firstOrNull { it != branch && resolve(it) != null }
            ?.let { main ->
                val base = mergeBase(main, "HEAD")
                // A merge base equal to HEAD means the branch adds nothing to main, so the last
                // commit is used instead.
                if (base != null && base != head.sha) {
                    return GitRange(base.take(SHORT), "HEAD", (branch ?: "HEAD") + " since it left $main")
                }
            }
        // A root commit has no HEAD~1, so there is no range.
        return if (resolve("HEAD~1") != null) GitRange("HEAD~1", "HEAD", "The last commit") else null
    }

    /** Where two commits parted, as a sha a range can start at, or null. */
    fun mergeBase(a: String, b: String): String? = runCatching {
        RevWalk(repository).use { walk ->
            val left = walk.parseCommit(repository.resolve("$a^{commit}"))
            val right = walk.parseCommit(repository.resolve("$b^{commit}"))
            // With several merge bases, only the first the walk yields is returned.
            walk.revFilter = RevFilter.MERGE_BASE
            walk.markStart(left)
            walk.markStart(right)
            walk.next()?.name
        }
    }.getOrNull()

    /**
     * The files that changed from [base] to [head], renames followed and
     * submodules left out. A path is named as this checkout shows it, or not
     * at all. The base is always a commit.
     */
    fun changes(
        base: GitRevision,
        head: GitRevision,
    ): List<GitChange> {
        // This throws IllegalArgumentException for a working-tree base; only the head may be the
        // working tree.
        require(!base.isWorktree) { "The base of a range is a commit" }
        return repository.newObjectReader().use { reader ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                diff.setReader(reader, repository.config)
                diff.setRepository(repository)
                diff.isDetectRenames = true
                diff.renameDetector?.setRenameScore(RENAME_SCORE)
                paths.filter?.let(diff::setPathFilter)
                diff.scan(tree(base, reader), tree(head, reader)).mapNotNull { entry ->
                    if (entry.oldMode == FileMode.GITLINK || entry.newMode == FileMode.GITLINK) return@mapNotNull null
                    val old = entry.oldPath.takeIf { it != DiffEntry.DEV_NULL }?.let(paths::shown)
                    val shown = entry.newPath.takeIf { it != DiffEntry.DEV_NULL }?.let(paths::shown)
                    when (entry.changeType) {
                        // A copy is reported as an added file at its new path.
                        DiffEntry.ChangeType.ADD, DiffEntry.ChangeType.COPY ->
                            shown?.let { GitChange(it, null, "added") }
                        DiffEntry.ChangeType.DELETE ->
                            old?.let { GitChange(it, null, "deleted") }
                        DiffEntry.ChangeType.RENAME ->
                            if (old != null && shown != null) GitChange(shown, old, "renamed") else null
                        else ->
                            shown?.let { GitChange(it, null, "modified") }
                    }
                }.sortedBy { it.path }
            }
        }
    }

    /**
     * One file as text, or null when it holds none, is larger than
     * [MAX_BYTES] or is not there.
     */
    fun text(
        revision: GitRevision,
        path: String,
    ): String? {
        // An absolute path or a step out of the folder is refused before
        // anything reads.
        if (path.split('/').any { it == ".." || it.isEmpty() }) return null
        val at = paths.inside(path) ?: return null
        val bytes = if (revision.isWorktree) {
            val file = worktree.resolve(at)
            // The size is checked before reading, so a file past MAX_BYTES is never loaded.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) return null
            Files.readAllBytes(file)
        } else {
            RevWalk(repository).use { walk ->
                val commit = walk.parseCommit(ObjectId.fromString(revision.sha))
                TreeWalk.forPath(repository, at, commit.tree)?.use { tw ->
                    val loader = repository.open(tw.getObjectId(0))
                    // A blob's size is likewise read before its bytes.
                    if (loader.size > MAX_BYTES) return null
                    loader.bytes
                }
            } ?: return null
        }
        // JGit's binary test decides, and text is decoded as UTF-8.
        return if (RawText.isBinary(bytes)) null else String(bytes, Charsets.UTF_8)
    }

    /** How the file looks on disk right now, or null when it is not there. */
    fun stamp(path: String): GitFileStamp? = runCatching {
        val at = paths.inside(path) ?: return null
        val attrs = Files.readAttributes(worktree.resolve(at), BasicFileAttributes::class.java)
        // A directory or any other non-file gives null.
        if (!attrs.isRegularFile) return null
        GitFileStamp(size = attrs.size(), modified = attrs.lastModifiedTime().toInstant())
    }.getOrNull()

    /**
     * Every file a commit holds, in the order the tree stores them. The
     * working tree is not among them: it is the workspace's to list, and only
     * the workspace knows what is ignored.
     */
    fun paths(revision: GitRevision): List<String> {
        // This throws IllegalArgumentException for the working tree.
        require(!revision.isWorktree) { "The working tree is listed by the workspace, which knows what is ignored" }
        return RevWalk(repository).use { walk ->
            TreeWalk(repository).use { tw ->
                val tree = walk.parseCommit(ObjectId.fromString(revision.sha)).tree
                tw.addTree(tree)
                tw.isRecursive = true
                paths.filter?.let(tw::setFilter)
                buildList {
                    while (tw.next()) {
                        // Submodules are skipped.
                        if (tw.getFileMode(0) != FileMode.GITLINK) {
                            paths.shown(tw.pathString)?.let(::add)
                        }
                    }
                }
            }
        }
    }

    /** Every path the index tracks here, or none when it cannot be read. */
    fun tracked(): Set<String> = runCatching {
        val index = repository.readDirCache()
        (0 until index.entryCount).mapNotNullTo(HashSet(index.entryCount * 2)) {
            paths.shown(index.getEntry(it).pathString)
        }
    }.getOrDefault(emptySet())

    /**
     * The files the last [commits] commits of history changed, newest commit
     * first and each file once, as paths the workspace reads from its own
     * root. Deleted files are left out.
     */
    fun recentlyChanged(commits: Int = 100): List<String> = runCatching {
        val seen = LinkedHashSet<String>()
        RevWalk(repository).use { walk ->
            walk.markStart(walk.parseCommit(repository.resolve(Constants.HEAD) ?: return emptyList()))
            DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                diff.setRepository(repository)
                var read = 0
                for (commit in walk) {
                    // read counts every commit walked, skipped ones included.
                    if (read++ >= commits) break
                    // A root commit is counted but has no parent to diff, so its files are
                    // skipped. A merge is diffed against its first parent only.
                    val parent = commit.parents.firstOrNull() ?: continue
                    for (entry in diff.scan(walk.parseCommit(parent).tree, commit.tree)) {
                        if (entry.changeType != DiffEntry.ChangeType.DELETE) {
                            paths.shown(entry.newPath)?.let(seen::add)
                        }
                    }
                }
            }
        }
        seen.toList()
    }.getOrDefault(emptyList())

    /** The tree a revision holds: the folder for the working tree, the commit's tree otherwise. */
    private fun tree(
        revision: GitRevision,
        reader: ObjectReader,
    ): AbstractTreeIterator {
        if (revision.isWorktree) {
            // A shared handle keeps the files' ids between runs; a one-off
            // handle reads them anew.
            return ids?.let { StampedTreeIterator(repository, it) } ?: FileTreeIterator(repository)
        }
        // The parser keeps the tree it read, so the walk can close before the parser is used.
        return RevWalk(reader).use { walk ->
            CanonicalTreeParser().apply { reset(reader, walk.parseCommit(ObjectId.fromString(revision.sha)).tree) }
        }
    }

    /**
     * Who wrote each of lines [from]..[to] (1-based), grouped by commit. Lines
     * no commit wrote are grouped as not committed yet. Null when the path is
     * outside this checkout or Git could not blame it.
     */
    fun blame(
        path: String,
        from: Int,
        to: Int,
    ): List<GitBlame>? = runCatching {
        val at = paths.inside(path) ?: return null
        // A kept blame of this file is the answer already, so only the lines
        // are looked up in it.
        val kept = blames.get().working(repository, at)
        val count: Int
        val commitAt: (Int) -> GitBlame?
        if (kept != null) {
            // kept.lines holds, for each 0-based line, an index into kept.commits.
            count = kept.lines.size
            // -1 marks a line no commit wrote.
            commitAt = { line -> kept.lines[line].takeIf { it != -1 }?.let { kept.commits[it] } }
        } else {
            // The whole file is blamed once; the range only picks lines from it.
            val result = Git.wrap(repository).blame().setFilePath(at).setFollowFileRenames(true).call() ?: return null
            count = result.resultContents.size()
            // Each commit's entry is built once and reused for every line it wrote.
            val read = HashMap<String, GitBlame>()
            commitAt = { line ->
                result.getSourceCommit(line)?.let { commit ->
                    read.getOrPut(commit.name) {
                        GitBlame(
                            sha = commit.name,
                            author = commit.authorIdent?.name,
                            // Git counts seconds; the date is in milliseconds.
                            time = commit.commitTime * 1000L,
                            subject = commit.shortMessage.take(SUBJECT),
                            body = commit.fullMessage.substringAfter('\n', "").trim().take(MESSAGE),
                            lines = emptyList(),
                        )
                    }
                }
            }
        }
        if (count == 0) return emptyList()
        // The range is clamped to the file. A start below 1 becomes 1, an end before the start
        // becomes the start, and an end past the file becomes its last line. For a 120-line file,
        // 0..500 gives 1..120 and 5..3 gives 5..5. A start past 120 gives an empty range and an
        // empty list.
        val lines = maxOf(1, from)..minOf(count, maxOf(from, to))
        val byCommit = LinkedHashMap<String, Pair<GitBlame?, MutableList<Int>>>()
        for (line in lines) {
            // commitAt takes a 0-based index.
            val commit = commitAt(line - 1)
            // Lines no commit wrote share the empty key, which a commit's sha never is. Groups
            // keep the order in which their first line appears.
            byCommit.getOrPut(commit?.sha.orEmpty()) { commit to mutableListOf<Int>() }.second += line
        }
        // The largest group comes first. The sort is stable, so equal groups keep first-line
        // order.
        byCommit.values.map { (commit, found) ->
            commit?.copy(lines = found) ?: GitBlame(null, null, null, "Not committed yet", "", found)
        }.sortedByDescending { it.lines.size }
    }.getOrNull()

    /** The last [limit] commits that touched a file, newest first. */
    fun log(
        path: String,
        limit: Int = 5,
    ): List<GitBlame> = runCatching {
        val command = Git.wrap(repository).log()
        val at = paths.inside(path) ?: return emptyList()
        command.addPath(at).setMaxCount(limit).call().map { commit ->
            GitBlame(
                sha = commit.name,
                author = commit.authorIdent?.name,
                time = commit.commitTime * 1000L,
                subject = commit.shortMessage.take(SUBJECT),
                body = commit.fullMessage.substringAfter('\n', "").trim().take(MESSAGE),
                lines = emptyList(),
            )
        }
    }.getOrDefault(emptyList())

    /**
     * The commits worth showing, newest first and at most [limit]: the ones
     * that touched a path, or every one when none is given, each with the
     * files it changed.
     */
    fun commits(
        path: String,
        limit: Int = 50,
    ): List<GitLogEntry> = runCatching {
        val log = Git.wrap(repository).log().setMaxCount(limit)
        // A directory's history is every commit that touched a file under it,
        // which is what addPath matches; the separator only trims the way
        // JGit expects the name written.
        val at = paths.inside(path)?.trimEnd('/') ?: return emptyList()
        // An empty path, meaning the checkout's root, adds no filter and lists every commit.
        if (at.isNotEmpty()) log.addPath(at)
        val commits = log.call().toList()
        repository.newObjectReader().use { reader ->
            DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                diff.setReader(reader, repository.config)
                diff.isDetectRenames = true
                diff.renameDetector?.setRenameScore(RENAME_SCORE)
                paths.filter?.let(diff::setPathFilter)
                RevWalk(reader).use { walk -> commits.map { walk.parseCommit(it) }.map { commit ->
                    // The root's change is the whole tree, which is exactly
                    // what the diff against nothing is.
                    val entries = when (commit.parentCount) {
                        // A merge falls to the last branch and lists no files.
                        0 -> diff.scan(EmptyTreeIterator(), CanonicalTreeParser().apply { reset(reader, commit.tree) })
                        1 -> diff.scan(walk.parseCommit(commit.getParent(0)).tree, commit.tree)
                        else -> emptyList()
                    }
                    GitLogEntry(
                        sha = commit.name,
                        author = commit.authorIdent?.name.orEmpty(),
                        time = commit.commitTime * 1000L,
                        subject = commit.shortMessage,
                        body = commit.fullMessage.substringAfter('\n', "").trim(),
                        // The path that counts afterwards is the one a reader
                        // opens, and a renamed file is opened by its new name.
                        files = entries.mapNotNull { entry ->
                            if (entry.oldMode == FileMode.GITLINK || entry.newMode == FileMode.GITLINK) null
                            else paths.shown(if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath)
                        }.distinct(),
                    )
                } }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * What one commit did to one file, as a unified patch. Null when the
     * commit cannot be read or the path is outside this checkout; the patch
     * is null when nothing changed or it is too large.
     */
    fun show(
        sha: String,
        path: String,
    ): GitShow? = runCatching {
        RevWalk(repository).use { walk ->
            val commit = walk.parseCommit(ObjectId.fromString(sha))
            val out = ByteArrayOutputStream()
            DiffFormatter(out).use { diff ->
                diff.setRepository(repository)
                diff.isDetectRenames = true
                diff.renameDetector?.setRenameScore(RENAME_SCORE)
                val at = paths.inside(path) ?: return null
                diff.setPathFilter(PathFilter.create(at))
                val parent = commit.takeIf { it.parentCount > 0 }?.let { walk.parseCommit(it.getParent(0)).tree }
                // The first commit has no parent to diff against, so its change is its whole tree.
                val entries =
                    if (parent == null) {
                        diff.scan(
                            org.eclipse.jgit.treewalk.EmptyTreeIterator(),
                            org.eclipse.jgit.treewalk.CanonicalTreeParser().apply {
                                // reset loads the tree's entries at once, so its reader can close
                                // straight after.
                                repository.newObjectReader().use { reset(it, commit.tree) }
                            },
                        )
                    } else {
                        diff.scan(parent, commit.tree)
                    }
                entries.forEach(diff::format)
            }
            // A patch over MAX_BYTES is left out and marked as such.
            val tooLarge = out.size() > MAX_BYTES
            GitShow(
                sha = commit.name,
                author = commit.authorIdent?.name.orEmpty(),
                time = commit.commitTime * 1000L,
                subject = commit.shortMessage,
                body = commit.fullMessage.substringAfter('\n', "").trim(),
                path = path,
                diff = if (tooLarge || out.size() == 0) null else out.toString(Charsets.UTF_8),
                tooLarge = tooLarge,
            )
        }
    }.getOrNull()

    /**
     * The history of [of], or of the checked-out branch when null, from
     * [since] on when given.
     */
    fun history(
        since: Long? = null,
        of: String? = null,
    ): GitHistory {
        val reader = historyReader(of)
        return reader.read(of ?: branch(), since)
    }

    /** A reader of the history from [of], or HEAD when null. */
    internal fun historyReader(of: String? = null) = GitHistoryReader(repository, paths, of ?: Constants.HEAD)

    /**
     * Who wrote the lines a commit removed, per file and commit of origin.
     * Null when Git could not be read or more than [maxFiles] files lost
     * lines, empty when nothing was removed.
     */
    fun removals(
        sha: String,
        maxFiles: Int = MAX_TRACED_FILES,
    ): List<GitRemoval>? = runCatching {
        RevWalk(repository).use { walk ->
            val commit = walk.parseCommit(ObjectId.fromString(sha))
            // Merges take lines out of more than one parent and a root has
            // none, so only a commit with one parent is asked.
            if (commit.parentCount != 1) return emptyList()
            val parent = walk.parseCommit(commit.getParent(0))
            DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
                diff.setRepository(repository)
                diff.isDetectRenames = true
                diff.renameDetector?.setRenameScore(RENAME_SCORE)
                // Files above 8 MiB (8,388,608 bytes) count as binary. They give no unified patch
                // and are left out below.
                diff.setBinaryFileThreshold(GitHistoryReader.MAX_TEXT_BYTES)
                paths.filter?.let(diff::setPathFilter)
                // Added and copied files took no lines away, and a submodule has no lines.
                val changed = diff.scan(parent.tree, commit.tree)
                    .filter { it.oldPath != DiffEntry.DEV_NULL && it.oldMode != FileMode.GITLINK }
                    .filter { it.changeType != DiffEntry.ChangeType.ADD && it.changeType != DiffEntry.ChangeType.COPY }
                val removing = changed.mapNotNull { entry ->
                    // A header that cannot be read, or is no unified patch, leaves the file out.
                    val header = runCatching { diff.toFileHeader(entry) }.getOrNull()
                    val unified = header?.takeIf { it.patchType == FileHeader.PatchType.UNIFIED } ?: return@mapNotNull null
                    val ranges = unified.toEditList()
                        // Only edits that took lines out of the old side.
                        .filter { it.endA > it.beginA }
                        .map { it.beginA until it.endA }
                    // Ranges are 0-based lines of the old side. An edit with beginA 10 and endA 13
                    // covers old lines 11 to 13.
                    if (ranges.isEmpty()) null else entry.oldPath to ranges
                }
                // This is checked before any blame, since each file costs one.
                if (removing.size > maxFiles) return null
                removing.flatMap { (path, ranges) ->
                    // Blamed at the parent, where the removed lines still stood.
                    val result = Git.wrap(repository).blame()
                        .setStartCommit(parent)
                        .setFilePath(path)
                        .setFollowFileRenames(true)
                        .call() ?: return@flatMap emptyList()
                    val size = result.resultContents.size()
                    val byOrigin = LinkedHashMap<String, Int>()
                    for (index in ranges.flatten()) {
                        // Indices past the blamed contents are skipped.
                        if (index >= size) continue
                        // Lines with no source commit are not counted.
                        result.getSourceCommit(index)?.name?.let { byOrigin.merge(it, 1, Int::plus) }
                    }
                    // The blame runs on the old path. A path this checkout does not show is
                    // dropped afterwards.
                    val shown = paths.shown(path) ?: return@flatMap emptyList()
                    byOrigin.map { (origin, lines) -> GitRemoval(shown, origin, lines) }
                }
            }
        }
    }.getOrNull()

    /**
     * For a shared handle this gives back one use, and the kept repository stays open for the
     * cache.
     */
    override fun close() = repository.close()

    private fun branchesNamed(
        walk: RevWalk,
        space: String,
    ): List<String> = repository.refDatabase.getRefsByPrefix(space)
        .filter { !it.isSymbolic }
        .mapNotNull { ref ->
            runCatching { walk.parseCommit(ref.objectId).commitTime }.getOrNull()
                ?.let { ref.name.removePrefix(space) to it }
        }
        .sortedByDescending { it.second }
        .map { it.first }

    companion object {
        /** Names the working tree among the ranges. No commit is called this. */
        const val WORKTREE = "WORKTREE"

        /** The prefix the origin remote's branches carry. */
        private const val ORIGIN = "origin/"

        /** How many characters of a sha make its short name. */
        const val SHORT = 8

        /** The longest subject kept. */
        const val SUBJECT = 100

        /** The longest message body kept. */
        const val MESSAGE = 600

        private const val MAX_REFS = 40

        /** The largest file or patch read as text. */
        const val MAX_BYTES = 1500000L

        /**
         * The bar for a rename, so a rename that also changed its body is
         * still followed instead of reported as a delete and an add.
         */
        private const val RENAME_SCORE = 50

        /** The most files a removal is traced through; each one is a blame. */
        const val MAX_TRACED_FILES = 200

        /** The repositories kept open for [shared] handles. */
        const val KEPT_REPOSITORIES = 8

        /**
         * dir is part of the key, so one folder opened with different dirs gives separate
         * repositories.
         */
        private data class KeptKey(
            val folder: Path,
            val dir: String,
        )

        /** An open repository kept for [shared], with when it was last asked for. */
        private class Kept(
            val repository: Repository,
            val paths: GitPaths,
            val ids: WorktreeIds = WorktreeIds(),
        ) {
            // The least recently asked one goes first.
            @Volatile var used = 0L
        }

        private val kept = ConcurrentHashMap<KeptKey, Kept>()
        private val uses = AtomicLong()

        private val blames = AtomicReference(GitBlames(GitBlameStore.NONE))

        /** Reads blames from [store] before working them out. */
        fun keepBlames(store: GitBlameStore) = keepBlames(GitBlames(store))

        internal fun keepBlames(reader: GitBlames) = blames.set(reader)

        /** How many blames were read from the kept ones. */
        val blameReads: Int get() = blames.get().reads

        /**
         * The repository for [folder], or null when there is none. It is
         * opened once and kept; past [KEPT_REPOSITORIES] the least recently
         * used one is closed.
         */
        fun shared(
            folder: Path,
            dir: String = "",
        ): GitRepository? {
            // The real path lets a linked and a direct path to one folder share one kept
            // repository. A folder that is not there gives null.
            val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
            val key = KeptKey(real, dir)
            kept[key]?.let { entry ->
                // A handle whose directory is gone, or which does not read
                // every pack on disk, is dropped and opened anew.
                if (entry.repository.directory.isDirectory && readsEveryPack(entry.repository)) {
                    // The cache holds one use of the repository and each handle adds one. A
                    // handle's close gives its use back, so the repository stays open as long as
                    // the cache or any handle holds it.
                    entry.repository.incrementOpen()
                    entry.used = uses.incrementAndGet()
                    return GitRepository(entry.repository, entry.paths, entry.ids)
                }
                // The entry is removed only if it is still this one, so two threads that find the
                // same stale handle close it once.
                if (kept.remove(key, entry)) entry.repository.close()
            }
            val (repository, paths) = open(real, dir) ?: return null
            val mine = Kept(repository, paths)
            mine.used = uses.incrementAndGet()
            // Two that read a repository for the first time both work; only
            // one handle is kept, and the other closes itself.
            val winner = kept.putIfAbsent(key, mine)
            // The losing thread closes its own fresh repository and hands out the winner's, so
            // only one repository per key is kept. Only the thread that inserted evicts.
            val entry = if (winner != null) {
                repository.close()
                winner
            } else {
                evict()
                mine
            }
            entry.repository.incrementOpen()
            return GitRepository(entry.repository, entry.paths, entry.ids)
        }

        /** Closes the least recently used repositories past [KEPT_REPOSITORIES]. */
        private fun evict() {
            while (kept.size > KEPT_REPOSITORIES) {
                // The lowest use stamp marks the least recently asked for.
                val oldest = kept.entries.minByOrNull { it.value.used } ?: return
                // Closing here gives back only the cache's use, so a handle still out keeps the
                // repository open until it closes too. remove(key, value) skips an entry another
                // thread already replaced.
                if (kept.remove(oldest.key, oldest.value)) oldest.value.repository.close()
            }
        }

        /** Across every kept worktree's ids: entries held, hits and loads. */
        val worktreeIds: Triple<Int, Long, Long>
            get() {
                // Only repositories still kept are counted; an evicted one's ids went with it.
                val all = kept.values.map { it.ids }
                return Triple(all.sumOf { it.size }, all.sumOf { it.hits }, all.sumOf { it.loads })
            }

        /** Drops every kept worktree's ids; they are worked out again when next needed. */
        fun forgetWorktreeIds() {
            kept.values.forEach { it.ids.clear() }
        }

        /**
         * Whether this handle reads every pack on disk and each of them still
         * answers. True when the store is no object directory or cannot be
         * listed.
         */
        internal fun readsEveryPack(repository: Repository): Boolean = runCatching {
            val database = repository.objectDatabase as? ObjectDirectory ?: return@runCatching true
            val onDisk = Files.list(database.packDirectory.toPath()).use {
                // Only packs with an index beside them count, so a pack whose index is not yet
                // written is not expected to be read.
                it.filter(::isPackWithIndex).count()
            }
            // A multi-pack index stands for every pack it covers; a pack that
            // throws on a lookup is not being read.
            val read = database.packs.sumOf { pack -> if (pack is PackMidx) pack.coveredPacks.size else 1 }
            // Fewer packs read than listed means packs appeared on disk after this handle listed
            // its own. For example, 2 read against 3 on disk sends the handle to be reopened. The
            // probe's id does not matter; only whether a lookup throws counts.
            read >= onDisk && database.packs.all { pack ->
                runCatching { pack.hasObject(ObjectId.zeroId()) }.isSuccess
            }
        }.getOrDefault(true)

        /** A pack file with its index beside it. */
        private fun isPackWithIndex(file: Path): Boolean {
            val name = file.fileName.toString()
            return name.startsWith("pack-") &&
                name.endsWith(".pack") &&
                Files.exists(file.resolveSibling(name.removeSuffix(".pack") + ".idx"))
        }

        /** The repository [folder] is in, opened for this caller alone, or null when there is none. */
        fun find(
            folder: Path,
            dir: String = "",
        ): GitRepository? {
            val (repository, paths) = open(folder, dir) ?: return null
            return GitRepository(repository, paths)
        }

        /**
         * The repository at or above [folder], with the paths it shows. A
         * non-empty [dir] names a folder inside that must be the repository's
         * own root, and may not step out. Null for a bare repository or when
         * there is none.
         */
        private fun open(
            folder: Path,
            dir: String,
        ): Pair<Repository, GitPaths>? {
            val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
            // A segment that is empty, "." or ".." is refused. This rules out an absolute dir, a
            // doubled slash and any step upward.
            if (dir.isNotEmpty() && dir.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
            // The real path follows links, so the root check below compares the folder actually
            // reached.
            val at = if (dir.isEmpty()) real else runCatching { real.resolve(dir).toRealPath() }.getOrNull() ?: return null
            // readEnvironment honours the GIT_* variables, and findGitDir searches from the folder
            // upward.
            val builder = FileRepositoryBuilder().readEnvironment().findGitDir(at.toFile())
            if (builder.gitDir == null) return null
            val repository = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
            val root = runCatching { repository.workTree.toPath().toRealPath() }.getOrNull()
            // With a dir, the repository found must sit exactly there. A dir that only lies inside
            // some outer repository is refused, and the opened repository is closed.
            return if (!repository.isBare && root != null && (dir.isEmpty() || root == at)) {
                // The folder's place under the root prefixes the paths Git reports.
                val relative = root.relativize(real).joinToString("/")
                val prefix = if (relative.isEmpty() || dir.isNotEmpty()) "" else "$relative/"
                repository to GitPaths.of(prefix = prefix, dir = dir)
            } else {
                repository.close()
                null
            }
        }

        /**
         * The edits that turn [base] into [head]: each a 1-based start and a
         * line count on either side.
         */
        fun edits(
            base: String,
            head: String,
        ): List<LineEdit> {
            // RawTextComparator.DEFAULT compares lines exactly, whitespace included.
            val edits = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.MYERS).diff(
                RawTextComparator.DEFAULT,
                RawText(base.toByteArray(Charsets.UTF_8)),
                RawText(head.toByteArray(Charsets.UTF_8)),
            )
            // For example, inserting two lines after line 5 has beginA=endA=5 and beginB=5,
            // endB=7, giving LineEdit(6, 0, 6, 2).
            return edits.map { LineEdit(it.beginA + 1, it.endA - it.beginA, it.beginB + 1, it.endB - it.beginB) }
        }
    }
}
