/*
 * Reads branch, ref, revision, configuration and working-state facts from one JGit repository,
 * returning null, false or an empty list when JGit throws. resolveRevision turns a name into a
 * commit sha, and headRevision, remoteDefaultBranch, diffRange and HistoryQueries build on it.
 * defaultBranch builds on listBranches and branchName. The dirty check runs a cheaper
 * HEAD-versus-index walk before the full status. computeStateHash changes whenever HEAD, any ref
 * tip, or the index file's size or time changes. pathRules limits the dirty and change checks to
 * the accepted folders.
 */
package app.git

import com.altatix.git.GitRange
import com.altatix.git.GitRefInfo
import com.altatix.git.GitRepository
import com.altatix.git.GitRevision
import com.altatix.git.GitUser
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.comparisons.compareValues
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.Status
import org.eclipse.jgit.dircache.DirCacheIterator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter

/**
 * Utilities for reading git information from a Repository.
 */
class RepoQueries(
  private val repo: Repository,
  private val pathRules: FolderScope,
) {
  fun branchName(): String? {
    // A detached HEAD gives a bare sha without the refs/heads/ prefix, so the result is null.
    val full = runCatching { repo.fullBranch }.getOrNull() ?: return null
    return if (full.startsWith("refs/heads/")) full.removePrefix("refs/heads/") else null
  }

  fun headRevision(): GitRevision? = resolveRevision("HEAD")

  /**
   * Local branches, then remote branches without a local counterpart; each most-recently
   * committed first. Empty when the refs can't be read.
   */
  fun listBranches(): List<String> =
    runCatching {
      // One walk parses the tips for both namespaces.
      RevWalk(repo).use { walk ->
        val local = branchesByRecency(walk, Constants.R_HEADS)
        val localNames = local.toSet()
        val remote =
          branchesByRecency(walk, Constants.R_REMOTES)
            .filter { it.substringAfter('/') !in localNames && !it.endsWith("/HEAD") }
        local + remote
      }
    }.getOrNull() ?: emptyList()

  /** Best guess at the default branch: the remote's default, then well-known names,
   * then the checked-out branch, then the first known branch. */
  fun defaultBranch(): String? {
    val branches = listBranches()

    // Only a symbolic origin/HEAD counts. A target of refs/remotes/origin/main becomes
    // origin/main.
    val remoteHead =
      runCatching { repo.exactRef("${Constants.R_REMOTES}origin/HEAD") }
        .getOrNull()
        ?.takeIf { it.isSymbolic }
        ?.target
        ?.name
        ?.removePrefix(Constants.R_REMOTES)

    // With remoteHead "origin/main", "main" is tried before "origin/main".
    return listOfNotNull(remoteHead?.substringAfter('/'), remoteHead)
      .plus(listOf("main", "master", "develop", "origin/main", "origin/master"))
      .firstOrNull { it in branches }
      ?: branchName()
      ?: branches.firstOrNull()
  }

  /**
   * [defaultBranch] as the ref the remote's copy is published under (`origin/<name>` when it
   * exists), else the local name.
   */
  fun remoteDefaultBranch(): String? {
    val local = defaultBranch() ?: return null
    if (local.startsWith("origin/")) return local
    // origin/<name> is used only when it resolves to a commit.
    return "origin/$local".takeIf { resolveRevision(it) != null } ?: local
  }

  fun userFromConfig(): GitUser? =
    runCatching {
      val email = repo.config.getString("user", null, "email")?.trim().orEmpty()
      // An email is required. The name may be empty.
      if (email.isEmpty()) return@runCatching null
      GitUser(repo.config.getString("user", null, "name")?.trim().orEmpty(), email)
    }.getOrNull()

  /** `remote.<name>.url`, trimmed; null when unset or empty. Nothing here touches the network. */
  fun remoteUrl(name: String): String? =
    runCatching { repo.config.getString("remote", name, "url") }
      .getOrNull()
      ?.trim()
      ?.ifEmpty { null }

  fun resolveRevision(ref: String): GitRevision? {
    // This pseudo-revision has no sha and is never resolved.
    if (ref == "WORKTREE") return GitRevision(ref, null, "Working tree")
    // Reject blank or overly long refs before resolving.
    if (ref.isBlank() || ref.length > 200) return null
    // ^{commit} peels annotated tags. A ref naming a tree or blob gives null.
    val id = runCatching { repo.resolve("$ref^{commit}") }.getOrNull() ?: return null
    // Example: ref "ABC1234" resolving to a sha that starts with "abc1234f" matches when compared
    // in lower case, so it is displayed as "abc1234f". A branch ref such as main is displayed as
    // its own name.
    val sha = id.name
    // When ref is an abbreviated or full sha, it is shown as the first 8 characters of the full
    // sha.
    val display = if (ref.equals(sha, true) || sha.startsWith(ref.lowercase())) sha.take(8) else ref
    return GitRevision(ref, sha, display)
  }

  /**
   * Does the status show any changed path in scope? Works from the path lists jgit already computed.
   */
  fun hasChanges(status: Status): Boolean =
    listOf<Set<String>>(
      status.added,
      status.changed,
      status.removed,
      status.missing,
      status.modified,
      status.conflicting,
      status.untracked,
    ).any { paths -> paths.any(pathRules::matchesPrefix) }

  fun isDirty(): Boolean =
    runCatching {
      // The index-only check runs first because the full status below also scans the working tree.
      // If either step throws, the repo is reported clean.
      if (hasTrackedChanges()) return true
      val cmd = Git.wrap(repo).status()
      // A non-null trimmedPrefix limits the status to that path. The status also counts untracked
      // files, which the index walk cannot see.
      pathRules.trimmedPrefix()?.let(cmd::addPath)
      !cmd.call().isClean
    }.getOrDefault(false)

  /**
   * Only tracked changes, `HEAD tree` vs `index`
   */
  private fun hasTrackedChanges(): Boolean {
    // An unborn HEAD has no tree to compare against, so it has no tracked changes.
    val headId = repo.resolve(Constants.HEAD) ?: return false
    // The index is read once from disk and compared only with HEAD's tree; the working tree is not
    // read.
    val dirc = repo.readDirCache()
    repo.newObjectReader().use { reader ->
      RevWalk(reader).use { walk ->
        val headTree = CanonicalTreeParser().apply {
          reset(reader, walk.parseCommit(headId).tree)
        }
        TreeWalk(repo, reader).use { tw ->
          tw.addTree(headTree)
          tw.addTree(DirCacheIterator(dirc))
          // A recursive walk compares files rather than directories, so every changed leaf path is
          // visited.
          tw.isRecursive = true
          // ANY_DIFF drops paths that are identical in both trees. The scope filter, when present,
          // narrows them further.
          tw.filter = pathRules.toTreeFilter()?.let { pf ->
            AndTreeFilter.create(pf, TreeFilter.ANY_DIFF)
          } ?: TreeFilter.ANY_DIFF
          while (tw.next()) {
            // A raw mode of 0 means the path is absent on that side.
            val headMode = tw.getRawMode(0)
            val indexMode = tw.getRawMode(1)
            // note: want to treat changes to submodules as irrelevant to the dirty status of the repo
            val eitherModeIsASubmodule =
              headMode == FileMode.GITLINK.bits || indexMode == FileMode.GITLINK.bits
            // A gitlink on either side skips the path, so adding or removing a submodule never
            // makes the repo dirty.
            if (eitherModeIsASubmodule) {
              continue
            }
            // This is null when a path exists only in HEAD. Then entry is null and the path counts
            // as a change.
            val treeIterator = tw.getTree(1, DirCacheIterator::class.java)
            val entry =
              treeIterator
                ?.getDirCacheEntry()
            // note: want to ignore the changes in the entries with the `skip-worktree` flag
            // TODO do we want to ignore submodule files, or just folders? probably files...
            val entryIsSkipped = entry != null && entry.isSkipWorkTree()
            // The first change that is neither a submodule nor skip-worktree returns true at once.
            if (!entryIsSkipped) {
              return true
            }
          }
        }
      }
    }

    return false // All changes were filtered out or irrelevant
  }


  /**
   * A fingerprint (hex of the first 16 bytes of a SHA-256) of HEAD, every ref's tip, and the
   * index file's size and modification time.
   */
  fun computeStateHash(): String {
    // A part that cannot be read is skipped with no separator, so it leaves no trace in the hash.
    val digest = MessageDigest.getInstance("SHA-256")
    fun update(part: String) {
      digest.update(part.toByteArray())
      // The zero byte separates parts, so "ab"+"c" and "a"+"bc" hash differently.
      digest.update(0)
    }
    // For a symbolic HEAD, target is the branch ref, so switching between branches on the same
    // commit still changes the hash.
    runCatching { repo.exactRef(Constants.HEAD) }.getOrNull()?.let { head ->
      update("${head.target.name} ${head.objectId?.name}")
    }
    // Sorting by name keeps the hash independent of the order in which the ref database lists
    // refs.
    runCatching { repo.refDatabase.refs }
      .getOrNull()
      .orEmpty()
      .sortedWith(compareBy(Ref::getName))
      .forEach { ref -> update("${ref.name} ${ref.objectId?.name}") }
    // Staging a change rewrites the index file, which shifts its size or modification time.
    runCatching { repo.indexFile }.getOrNull()?.let { index ->
      update("${index.length()} ${index.lastModified()}")
    }
    // The first 16 bytes of the digest become 32 hex characters.
    return HexFormat.of().formatHex(digest.digest(), 0, 16)
  }

  /** Branches, then remotes, then tags (at most 40 each, the current branch first, then newest
   * first), followed by up to [maxCommits] commits from HEAD. */
  fun listRecentRefs(maxCommits: Int): List<GitRefInfo> {
    val result = mutableListOf<GitRefInfo>()
    // One walk serves both the ref tips and the history from HEAD.
    RevWalk(repo).use { walk ->
      val current = branchName()
      val namespaces =
        listOf(Constants.R_HEADS to "branch", Constants.R_REMOTES to "remote", Constants.R_TAGS to "tag")
      for ((prefix, kind) in namespaces) {
        // Symbolic refs such as origin/HEAD are skipped, so a tip is not listed twice under a
        // second name.
        val fresh =
          repo.refDatabase.getRefsByPrefix(prefix)
            .filter { !it.isSymbolic }
            .mapNotNull { ref ->
              // Annotated tags point at their tag object, not a commit: peel so we can read it.
              val peeled = repo.refDatabase.peel(ref)
              // Refs that are not annotated tags have no peeled id, so their own id is used.
              val target = peeled.peeledObjectId ?: peeled.objectId
              // A ref whose target is not a commit, such as a tag on a tree, is dropped.
              val commit = parseCommitOrNull(walk, target) ?: return@mapNotNull null
              GitRefInfo(
                ref.name.removePrefix(prefix),
                kind,
                commit.name,
                commit.shortMessage.take(GitRepository.SUBJECT),
                commit.commitTime * 1000L,
              )
            }
            .sortedWith(ThenByTimeComparator(BranchFirstComparator(current, kind)))
        // Sorting happens before the cut, so the current branch survives the limit of 40 even when
        // it is old.
        result += fresh.take(40)
      }
      if (maxCommits > 0) {
        val head = runCatching { repo.resolve(Constants.HEAD) }.getOrNull()
        val commit = parseCommitOrNull(walk, head)
        if (commit != null) {
          // The same walk already parsed the ref tips above, so it is reset before starting a
          // fresh history walk from HEAD.
          walk.reset()
          walk.markStart(commit)
          // The walk is iterated directly and stops after maxCommits commits. A commit can appear
          // both here and as a ref tip above.
          for (c in walk.take(maxCommits)) {
            result +=
              GitRefInfo(
                c.name.take(8),
                "commit",
                c.name,
                c.shortMessage.take(GitRepository.SUBJECT),
                c.commitTime * 1000L,
              )
          }
        }
      }
    }
    return result
  }

  /**
   * The natural review target: work in progress at HEAD, else the work done on this branch
   * since it left a well-known default branch (found via merge-base), else just the last
   * commit. Null on an empty repository.
   */
  fun diffRange(isDirty: () -> Boolean = ::isDirty): GitRange? {
    // An empty repository has no HEAD commit, so it returns null before the dirty check runs.
    val head = headRevision() ?: return null
    // isDirty can be replaced by the caller; the default runs the full check, including the status
    // command.
    val dirty = isDirty()
    if (dirty) return GitRange("HEAD", "WORKTREE", "Uncommitted changes")
    val current = branchName()
    // This order decides the base: main is tried before master, and local names before origin
    // ones.
    val proposed = listOf("main", "master", "develop", "origin/main", "origin/master")
    // The current branch is skipped, since a branch compared with itself yields no range.
    val defaultRef = proposed.firstOrNull { it != current && resolveRevision(it) != null }
    if (defaultRef != null) {
      val base = mergeBase(defaultRef, "HEAD")
      // A merge-base equal to HEAD means the branch has no commits of its own, so the last commit
      // is used instead.
      if (base != null && base != head.sha) {
        // Example: on branch feature, when main resolves and the merge-base starts with
        // "abc12345", the range is abc12345..HEAD with the label "feature since it left main". A
        // detached HEAD uses "HEAD" in the label.
        return GitRange(base.take(8), "HEAD", "${current ?: "HEAD"} since it left $defaultRef")
      }
    }
    // A root commit has no HEAD~1, so the result is null.
    return if (resolveRevision("HEAD~1") != null) {
      GitRange("HEAD~1", "HEAD", "The last commit")
    } else {
      null
    }
  }

  /** The merge-base commit of two revisions, or null when they share no history. */
  fun mergeBase(a: String, b: String): String? =
    runCatching {
      // A name that does not resolve makes the call end with null through runCatching.
      RevWalk(repo).use { walk ->
        val one = walk.parseCommit(repo.resolve("$a^{commit}"))
        val two = walk.parseCommit(repo.resolve("$b^{commit}"))
        // Only the first merge-base found is returned when several exist.
        walk.revFilter = RevFilter.MERGE_BASE
        walk.markStart(one)
        walk.markStart(two)
        // next returns null when the two revisions share no ancestor.
        walk.next()?.name
      }
    }.getOrNull()

  /**
   * Example: refs/heads/main becomes main and refs/remotes/origin/x becomes origin/x, newest tip
   * first.
   */
  private fun branchesByRecency(walk: RevWalk, namespace: String): List<String> =
    repo.refDatabase.getRefsByPrefix(namespace)
      .filter { !it.isSymbolic }
      .mapNotNull { ref ->
        runCatching { walk.parseCommit(ref.objectId).commitTime }.getOrNull()?.let {
          // Refs whose tip can't be parsed as a commit are left out.
          ref.name.removePrefix(namespace) to it
        }
      }
      .sortedByDescending { it.second }
      .map { it.first }

  private fun parseCommitOrNull(walk: RevWalk, id: ObjectId?): RevCommit? {
    if (id == null) return null
    return runCatching { walk.parseCommit(id) }.getOrNull()
  }

  private class BranchFirstComparator(
    private val current: String?,
    private val kind: String,
  ) : Comparator<GitRefInfo> {
    /**
     * Booleans order false before true, so comparing o2 to o1 puts the current branch first. Only
     * "branch" refs get this; remotes and tags always compare equal here.
     */
    override fun compare(o1: GitRefInfo?, o2: GitRefInfo?): Int {
      val o1IsCurrentBranch = kind == "branch" && o1?.name == current
      val o2IsCurrentBranch = kind == "branch" && o2?.name == current

      return compareValues(o2IsCurrentBranch, o1IsCurrentBranch)
    }
  }

  private class ThenByTimeComparator (
    private val comparator: Comparator<GitRefInfo>
  ): Comparator<GitRefInfo> {

    override fun compare(o1: GitRefInfo?, o2: GitRefInfo?): Int {
      val comparison = comparator.compare(o1, o2)
      // Example: two tags with equal flags and times 2000 and 1000 sort with 2000 first.
      if (comparison != 0) {
        return comparison
      }
      // Compares o2 to o1, so newer times sort first. Both are milliseconds, for example a
      // commitTime of 1_700_000_000 becomes 1_700_000_000_000.
      return compareValues(o2?.time, o1?.time)
    }
  }
}
