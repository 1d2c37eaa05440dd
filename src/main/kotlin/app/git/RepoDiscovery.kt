/*
 * Turns a found worktree into a DiscoveredRepo: it canonicalizes the path, classifies the Git
 * layout, loads config from the common dir, reads HEAD through JGit, and gathers monorepo signals
 * from config flags, index and object files, and workspace marker files. Failures resolving the
 * path, relative id or layout drop the repo as null; later failures only turn single fields null
 * or false.
 */
package app.git

import com.altatix.git.scope.DiscoveredRepo
import com.altatix.git.scope.FoundRepo
import com.altatix.git.scope.GitDirLayout
import com.altatix.git.scope.MonorepoSignals
import com.altatix.git.scope.RepoKind
import com.altatix.git.scope.WorkspaceTopologyScanner

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.util.FS

/**
 * Resolves a discovered workspace directory into repository metadata.
 */
internal object RepoDiscovery {
  private val WORKSPACE_MARKERS: Set<String> = setOf(
    "BUCK",
    "Cargo.toml",
    "MODULE.bazel",
    "WORKSPACE",
    "WORKSPACE.bazel",
    "go.work",
    "lerna.json",
    "nx.json",
    "pnpm-workspace.yaml",
    "pyproject.toml",
    "rush.json",
    "settings.gradle",
    "settings.gradle.kts",
    "turbo.json",
  )

  fun discover(root: Path, found: FoundRepo): DiscoveredRepo? {
    // Canonicalizing resolves symlinks so the relative id and layout checks compare real paths; a
    // vanished directory throws and drops the repo.
    val path = runCatching { found.worktree.toRealPath() }.getOrNull() ?: return null
    val relative = WorkspaceTopologyScanner.relativePath(root, path) ?: return null
    val layout = resolveLayout(path, nested = found.parentRepoId != null) ?: return null
    // A missing or unreadable config leaves this null, and isTrue then reports false for every
    // flag.
    val config = runCatching {
      FileBasedConfig(layout.commonDir.resolve("config").toFile(), FS.DETECTED)
        .also(FileBasedConfig::load)
    }.getOrNull()
    val indexPath = layout.gitDir.resolve("index")
    // Split index counts as on from the config flag or from any sharedindex.* file sitting
    // directly in the git directory.
    val splitIndex = config.isTrue("core", "splitIndex") || hasSharedIndexFile(layout.gitDir)
    // equals on a null receiver returns false, so absent config or objectFormat means 20-byte
    // SHA-1 ids; only sha256 selects 32.
    val sha256 = config
      ?.getString("extensions", null, "objectFormat")
      .equals("sha256", ignoreCase = true)
    val fullBranch = readFullBranch(path, layout)
    // fsmonitor counts as enabled for any non-empty value except "false", for example "true" or a
    // hook path.
    val signals = MonorepoSignals(
      trackedFileCount = GitIndexCounter.countEntries(
        indexPath = indexPath,
        gitDir = layout.gitDir,
        splitIndex = splitIndex,
        idLength = if (sha256) 32 else 20,
      ),
      sparseCheckout = config.isTrue("core", "sparseCheckout"),
      sparseConeMode = config.isTrue("core", "sparseCheckoutCone"),
      sparseIndex = config.isTrue("index", "sparse"),
      splitIndex = splitIndex,
      fsMonitorEnabled = config?.getString("core", null, "fsmonitor")
        ?.let { it.isNotEmpty() && !it.equals("false", ignoreCase = true) }
        ?: false,
      untrackedCache = config.isTrue("core", "untrackedCache"),
      manyFilesFeature = config.isTrue("feature", "manyFiles"),
      hasCommitGraph = Files.isRegularFile(layout.commonDir.resolve("objects/info/commit-graph")) ||
        Files.isDirectory(layout.commonDir.resolve("objects/info/commit-graphs")),
      hasMultiPackIndex = Files.isRegularFile(layout.commonDir.resolve("objects/pack/multi-pack-index")),
      workspaceAnchors = listWorkspaceMarkers(path),
    )
    // branch is set only for refs/heads/ targets; any other HEAD leaves it null while fullBranch
    // keeps the raw value. indexMtimeMillis is read from the index file, not HEAD.
    return DiscoveredRepo(
      id = relative,
      name = WorkspaceScanner.segmentOf(root, relative),
      worktree = path,
      gitDir = layout.gitDir,
      commonDir = layout.commonDir,
      kind = layout.kind,
      parentRepoId = found.parentRepoId,
      branch = fullBranch?.takeIf { it.startsWith("refs/heads/") }?.removePrefix("refs/heads/"),
      headRef = fullBranch,
      indexMtimeMillis = runCatching { Files.getLastModifiedTime(indexPath).toMillis() }.getOrNull(),
      signals = signals,
    )
  }

  /** Resolves JGit's view of a repository root and classifies its Git layout. */
  fun resolveLayout(root: Path, nested: Boolean): GitDirLayout? {
    // NOFOLLOW_LINKS makes a symlinked .git report neither directory nor regular file, so the next
    // check rejects it.
    val dotGit = root.resolve(".git")
    val attributes = runCatching {
      Files.readAttributes(dotGit, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    }.getOrNull() ?: return null
    if (!attributes.isDirectory && !attributes.isRegularFile) return null

    val builder = runCatching {
      FileRepositoryBuilder()
        .setWorkTree(root.toFile())
        .setup()
    }.getOrNull() ?: return null

    val realGitDir = runCatching { builder.gitDir.toPath().toRealPath() }.getOrNull() ?: return null
    // Falls back to the git dir when the common dir cannot be canonicalized.
    val commonDir = runCatching { builder.gitCommonDir.toPath().toRealPath() }.getOrDefault(realGitDir)
    if (attributes.isDirectory) {
      return GitDirLayout(realGitDir, commonDir, RepoKind.STANDALONE)
    }
    // A .git file points elsewhere; its target must hold a HEAD file to count as a repository.
    if (!Files.isRegularFile(realGitDir.resolve("HEAD"))) return null

    // For example, git dir /r/.git/worktrees/x with common dir /r/.git is a linked worktree, while
    // /r/.git/modules/lib is a submodule because its ancestor modules sits beside a HEAD file.
    val kind = when {
      commonDir != realGitDir && realGitDir.parent == commonDir.resolve("worktrees") ->
        RepoKind.LINKED_WORKTREE
      nested || realGitDir.isSubmoduleGitDir() -> RepoKind.SUBMODULE
      else -> RepoKind.STANDALONE
    }
    return GitDirLayout(realGitDir, commonDir, kind)
  }

  /**
   * Opens a separate JGit repository over the resolved dirs and closes it after reading HEAD,
   * giving e.g. refs/heads/main; any failure yields null.
   */
  private fun readFullBranch(root: Path, layout: GitDirLayout): String? {
    return runCatching {
      FileRepositoryBuilder()
        .setGitDir(layout.gitDir.toFile())
        .setGitCommonDir(layout.commonDir.toFile())
        .setWorkTree(root.toFile())
        .build()
        .use { it.fullBranch }
    }.getOrNull()
  }

  /** True when an ancestor named "modules" sits directly inside a Git directory. */
  private fun Path.isSubmoduleGitDir(): Boolean =
    generateSequence(parent) { it.parent }.any { path ->
      path.fileName?.toString() == "modules" &&
        path.parent?.let { Files.isRegularFile(it.resolve("HEAD")) } == true
    }

  private fun hasSharedIndexFile(path: Path): Boolean =
    runCatching {
      Files.list(path).use { entries -> entries.anyMatch(::isSharedIndexFile) }
    }.getOrDefault(false)

  /**
   * Only direct entries of the worktree root are checked; sorting makes the result independent of
   * directory listing order, and listing errors give an empty list.
   */
  private fun listWorkspaceMarkers(path: Path): List<String> =
    runCatching {
      Files.list(path).use { entries ->
        entries.map(::fileNameOf)
          .filter(::isMarkerName)
          .sorted()
          .toList()
      }
    }.getOrDefault(emptyList())

  /**
   * A value getBoolean cannot parse throws and is treated as false, as is a null config.
   */
  private fun Config?.isTrue(section: String, name: String): Boolean =
    this?.runCatching { getBoolean(section, name, false) }?.getOrDefault(false) == true

  private fun isSharedIndexFile(path: Path): Boolean =
    path.fileName.toString().startsWith("sharedindex.")

  private fun fileNameOf(path: Path): String = path.fileName.toString()

  private fun isMarkerName(name: String): Boolean = name in WORKSPACE_MARKERS
}
