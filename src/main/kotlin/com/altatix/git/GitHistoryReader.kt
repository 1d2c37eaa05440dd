package com.altatix.git

import java.time.Instant
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Reads a repository's commit history with jgit.
 *
 * The reader works in three passes:
 *
 *  - [commits] walks the log, one small object per commit.
 *  - [changes] runs the diff and fills in each commit's files.
 *  - [finish] shares every path string and resolves every file's location for today.
 *
 * @param repository an open jgit repository on disk
 * @param paths what is hidden and what is shown
 */
class GitHistoryReader(
  private val repository: Repository,
  private val paths: GitPaths,
  private val start: String = "HEAD",
) {

    /** [start] resolved to the commit it names, or null if it cannot be resolved */
    fun head(): String? = runCatching { repository.resolve("$start^{commit}") }.getOrNull()?.name

    /**
     * The history as walked from [start], with no file contents.
     *
     * @param since only commits newer than this Unix-millis moment
     */
    fun commits(since: Long?): List<GitCommit> =
      RevWalk(repository).use { walk ->
          val head = runCatching { repository.resolve("$start^{commit}") }.getOrNull() ?: return emptyList()
          // The walk follows every parent of the resolved head, and a head that does not resolve
          // has already returned an empty list above.
          walk.markStart(walk.parseCommit(head))
          // This filter compares commit time, not author time, so a rebased commit may pass even
          // when it was authored before since.
          if (since != null) walk.setRevFilter(CommitTimeRevFilter.after(Instant.ofEpochMilli(since)))
          val commits =
            walk.map { commit ->
                GitCommit(
                  sha = commit.name,
                  author = commit.authorIdent?.name ?: "",
                  email = commit.authorIdent?.emailAddress ?: "",
                  time = commit.commitTime * 1000L,
                  subject = commit.shortMessage,
                  parents = commit.parents.map { it.name },
                  mainline = false,
                  files = emptyList(),
                  authored = commit.authorIdent?.whenAsInstant?.toEpochMilli() ?: (commit.commitTime * 1000L),
                  offsetMinutes = commit.authorIdent?.zoneOffset?.totalSeconds?.div(60) ?: 0,
                  footer = footer(commit.fullMessage),
                  bodyLines = commit.fullMessage.lineSequence().drop(1).count { it.isNotBlank() },
                )
            }
          // Following first parents from the head gives the mainline commits
          val first = commits.associate { it.sha to it.parents.firstOrNull() }
          // The chain stops at a root commit or at a parent the walk did not return, such as one
          // older than since.
          val mainline = generateSequence(head.name) { first[it] }.toSet()
          commits.map { if (it.sha in mainline) it.copy(mainline = true) else it }
      }

    /**
     * Reads the diff behind [commits], returning them with their files filled in.
     *
     * @param unread where the sha of every commit whose diff could not be read is added
     */
    fun changes(
      commits: List<GitCommit>,
      unread: MutableSet<String>? = null,
    ): List<GitCommit> {
        return DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
            diff.setRepository(repository)
            diff.setDetectRenames(true)
            // The similarity threshold is on a 0 to 100 scale, so 50 pairs a delete and an add
            // that are at least half alike.
            diff.renameDetector?.setRenameScore(RENAME_SCORE)
            // Files over this size get a binary patch, which is then flagged below rather than
            // counted.
            diff.setBinaryFileThreshold(MAX_TEXT_BYTES)
            // Hidden paths are filtered out by the diff itself
            paths.filter?.let { diff.setPathFilter(it) }
            commits.map { commit ->
                // Lets a caller cancel a long diff by interrupting the thread
                if (Thread.interrupted()) {
                    throw InterruptedException()
                }
                if (commit.merge) {
                    commit
                } else {
                    commit.copy(
                      files =
                        runCatching { files(diff, commit) }
                          .getOrElse {
                              // A commit whose diff failed keeps an empty file list, so it looks
                              // the same as a commit with nothing shown.
                              unread?.add(commit.sha)
                              emptyList()
                          }
                    )
                }
            }
        }
    }

    /**
     * The file-level difference between a commit and its first parent.
     */
    private fun files(
      diff: DiffFormatter,
      commit: GitCommit,
    ): List<GitFileChange> {
        // With no parent the old side is null, which jgit diffs as an empty tree, so a root commit
        // lists every file as added.
        val oldTree = commit.parents.firstOrNull()?.let { ObjectId.fromString(it) }
        val newTree = ObjectId.fromString(commit.sha)

        return diff.scan(oldTree, newTree).mapNotNull { entry ->
            if (entry.oldMode == FileMode.GITLINK || entry.newMode == FileMode.GITLINK) return@mapNotNull null

            val oldName = if (entry.oldPath != DiffEntry.DEV_NULL) paths.shown(entry.oldPath) else null
            val newName = if (entry.newPath != DiffEntry.DEV_NULL) paths.shown(entry.newPath) else null

            // A change with no shown name left on the side it needs is dropped
            val (path, previous, status) =
              when (entry.changeType) {
                  // A copy leaves its source untouched, so only the new path is recorded.
                  DiffEntry.ChangeType.ADD,
                  DiffEntry.ChangeType.COPY,
                    -> Triple(newName ?: return@mapNotNull null, null, "added")
                  DiffEntry.ChangeType.DELETE -> Triple(oldName ?: return@mapNotNull null, null, "deleted")
                  DiffEntry.ChangeType.RENAME -> {
                      // A rename needs both names shown, so a rename from a hidden path into a
                      // shown one is dropped entirely, not counted as an add.
                      Triple(newName ?: return@mapNotNull null, oldName ?: return@mapNotNull null, "renamed")
                  }
                  else -> Triple(newName ?: return@mapNotNull null, null, "modified")
              }

            val header = runCatching { diff.toFileHeader(entry) }.getOrNull()
            if (header == null || header.patchType != FileHeader.PatchType.UNIFIED) {
                // No unified patch to count lines from: no line counts, flagged instead
                GitFileChange(path, previous, status, 0, 0, true)
            } else {
                val edits = header.toEditList()
                // Edit ranges are half-open, so beginB 3 and endB 5 adds 2 lines, and a replace
                // edit counts on both sides.
                val added = edits.sumOf { it.endB - it.beginB }
                val deleted = edits.sumOf { it.endA - it.beginA }
                GitFileChange(path, previous, status, added, deleted)
            }
        }
    }

    /**
     * Drops the commits with no shown files when the paths are narrowed, then shares path strings
     * and resolves every file's current location.
     */
    fun finish(commits: List<GitCommit>): List<GitCommit> {
        val kept = if (paths.narrowed) commits.filter { it.files.isNotEmpty() } else commits
        // Pooling runs first so that the names followed passes from newer commits to older ones
        // are already shared strings.
        return followed(shared(kept))
    }

    /**
     * Reads the whole history in one pass: walk, diff and finish.
     */
    fun read(
      branch: String?,
      since: Long?,
    ): GitHistory = GitHistory(branch, head(), since, finish(changes(commits(since))))

    companion object {
        /** Files larger than this many bytes are treated as binary by the diff */
        const val MAX_TEXT_BYTES = 8_388_608

        /** The similarity score at which a delete and an add count as a rename */
        private const val RENAME_SCORE = 50

        /** A trailer: a word that could name a header, a colon, and something after it */
        private val TRAILER = Regex("^[A-Za-z][A-Za-z0-9-]*: \\S.*")

        /** A line saying the message was generated with or by something */
        private val GENERATED = Regex("generated (with|by)", RegexOption.IGNORE_CASE)

        /**
         * The trailer lines of a message: the last paragraph past the subject, trimmed, keeping
         * only lines that look like trailers or mention being generated.
         */
        fun footer(message: String): List<String> {
            // Trailing blank lines are trimmed so that the last paragraph is not empty.
            val lines = message.trimEnd().lines()
            if (lines.size < 2) return emptyList()
            // With no blank line in the message, every line after the subject counts as the last
            // paragraph.
            return lines.drop(1).takeLastWhile { it.isNotBlank() }.map { it.trim() }.filter {
                it.matches(TRAILER) || it.contains(GENERATED)
            }
        }

        /**
         * Sets each file's current path by following renames seen in newer commits. Commits are
         * expected newest first.
         */
        fun followed(commits: List<GitCommit>): List<GitCommit> {
            // Maps a path as it was to the name it has in the newest commit.
            val today = HashMap<String, String>()
            return commits.map { commit ->
                if (commit.files.isEmpty()) return@map commit
                val files =
                  commit.files.map { file ->
                      // The name a newer rename gave this path, if any
                      today[file.path]?.let { file.copy(pathNow = it) } ?: file
                  }
                // The commit's own renames apply only to older commits, not to its own files
                commit.files.forEach {
                    // Before this commit the path did not exist under this name, so older files
                    // with the same name are different files.
                    if (it.status == "added" || it.status == "renamed") today.remove(it.path)
                }
                // Chains renames: if a newer commit renamed b to c, then an older rename of a to b
                // makes today map a to c.
                files.forEach { file ->
                    if (file.status == "renamed" && file.oldPath != null) today[file.oldPath] = file.pathNow
                }
                commit.copy(files = files)
            }
        }

        /** Shares equal path strings across all commits so each distinct path is held once */
        fun shared(commits: List<GitCommit>): List<GitCommit> {
            val pool = HashMap<String, String>()
            fun one(path: String): String = pool.getOrPut(path) { path }
            return commits.map { commit ->
                if (commit.files.isEmpty()) return@map commit
                commit.copy(
                  files =
                    commit.files.map { file ->
                        file.copy(
                          path = one(file.path),
                          oldPath = file.oldPath?.let(::one),
                          status = file.status.intern(),
                          pathNow = one(file.pathNow),
                        )
                    }
                )
            }
        }
    }
}
