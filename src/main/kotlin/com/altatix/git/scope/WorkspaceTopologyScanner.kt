package com.altatix.git.scope

import app.git.NestedRepoScanner
import app.git.RepoDiscovery
import app.git.RepoFinder
import app.git.RepoManifestScanner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Scans a workspace directory and returns [WorkspaceTopology]: every enclosing or nested git repo,
 * manifest-declared member clones, and a scale tier.
 *
 * Composition of existing discovery primitives:
 * - enclosing repo via parent-walking,
 * - bounded descendant walk via [RepoFinder] (run when there is no enclosing repo or [walkBelowEnclosing] is set),
 * - [RepoManifestScanner] for manifests,
 * - [NestedRepoScanner] to collapse the candidates,
 * - [RepoDiscovery] to resolve each candidate on the IO dispatcher.
 */
object WorkspaceTopologyScanner {
  data class GitIndexHeader(
    val version: Int,
    val entryCount: Int,
    val mtimeMillis: Long?,
  )

  fun scanBlocking(
    path: Path,
    maxDepth: Int,
    budget: Int,
    walkBelowEnclosing: Boolean,
  ): WorkspaceTopology = runBlocking(Dispatchers.IO) {
    scan(path = path, maxDepth = maxDepth, budget = budget, walkBelowEnclosing = walkBelowEnclosing)
  }

  suspend fun scan(
    path: Path,
    maxDepth: Int,
    budget: Int,
    walkBelowEnclosing: Boolean,
  ): WorkspaceTopology {
    // An unresolvable path yields a topology for the path as given, with no scan.
    val canonicalPath = runCatching { path.toRealPath() }.getOrNull() ?: return WorkspaceTopology.forRoot(path)
    if (!Files.isDirectory(canonicalPath)) {
      return WorkspaceTopology.forRoot(canonicalPath)
    }

    val candidates = mutableListOf<FoundRepo>()
    // These stay 0 and false when the descendant walk is skipped.
    var visitedDirs = 0
    var budgetExceeded = false

    val enclosing = findEnclosingRepo(canonicalPath)
    if (enclosing != null) {
      candidates += FoundRepo(enclosing)
    }

    // An enclosing repo skips the descendant walk unless `walkBelowEnclosing` is set.
    if (enclosing == null || walkBelowEnclosing) {
      val walk = RepoFinder.findRepos(canonicalPath, budget, maxDepth)
      visitedDirs = walk.visitedDirs
      budgetExceeded = walk.budgetExceeded
      walk.repos.forEach { candidates += FoundRepo(it) }
    }

    val manifests = RepoManifestScanner.scanManifests(canonicalPath)
    manifests.members.forEach { member ->
      if (hasGitDir(member)) {
        candidates += FoundRepo(member)
      }
    }

    val nested = NestedRepoScanner.discoverRepos(canonicalPath, candidates)
    // A failing discovery cancels the rest and the exception leaves scan.
    val discovered = coroutineScope {
      nested
        .map { found ->
          async(Dispatchers.IO) {
            RepoDiscovery.discover(canonicalPath, found)
          }
        }
        .awaitAll()
    }
    // The first repo seen for an id wins; the result is ordered by id.
    val topologyRepos = discovered
      .filterNotNull()
      .distinctBy(DiscoveredRepo::id)
      .associateBy(DiscoveredRepo::id)
      .toSortedMap()
      .values
      .toList()

    return WorkspaceTopology(
      root = canonicalPath,
      scale = ScaleTier.classify(topologyRepos),
      repos = topologyRepos,
      metaManifests = manifests.files,
      visitedDirs = visitedDirs,
      budgetExceeded = budgetExceeded,
    )
  }

  /** Walks [path] and its parents to find the enclosing work-tree root (first one with `.git`). */
  fun findEnclosingRepo(path: Path): Path? =
    generateSequence(path) { it.parent }
      .firstOrNull { hasGitDir(it) }

  fun hasGitDir(path: Path): Boolean =
    runCatching {
      val attrs = Files.readAttributes(
        path.resolve(".git"),
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
      )
      // A `.git` regular file counts as a repo marker too; a symlinked `.git` is not followed and
      // counts as neither, and any read error gives false.
      attrs.isDirectory || attrs.isRegularFile
    }.getOrDefault(false)

  fun relativePath(root: Path, target: Path): String? = when {
    // Target equal to root or above it maps to "". E.g. root /a/b: target /a gives "", target
    // /a/b/c/d gives "c/d".
    root.startsWith(target) -> ""
    target.startsWith(root) -> root.relativize(target).joinToString("/")
    else -> null
  }

  fun readIndexHeader(indexFile: Path): GitIndexHeader? {
    return runCatching {
      if (!Files.isRegularFile(indexFile)) return@runCatching null
      // An unreadable modification time leaves mtimeMillis null without discarding the header.
      val mtime = runCatching { Files.getLastModifiedTime(indexFile).toMillis() }.getOrNull()
      // Three 4-byte big-endian ints: signature, version, entry count.
      val buffer = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
      FileChannel.open(indexFile, StandardOpenOption.READ).use { channel ->
        while (buffer.remaining() > 0) {
          // A read may return fewer bytes than requested, so loop until 12 are in; end of file
          // first means the file is shorter than a header.
          val read = channel.read(buffer)
          if (read < 0) return@runCatching null
        }
      }
      buffer.flip()
      val magic = buffer.int
      val version = buffer.int
      val entryCount = buffer.int
      // Only the fixed index signature with versions 2 through 4 is accepted; a count above
      // Int.MAX_VALUE reads as negative here and is rejected.
      if (magic != 0x44495243 || version < 2 || version >= 5 || entryCount < 0) {
        return@runCatching null
      }
      GitIndexHeader(version = version, entryCount = entryCount, mtimeMillis = mtime)
    }.getOrNull()
  }

}
