package com.altatix.git.scope

import app.git.PathIndex
import java.nio.file.Path

/**
 * The discovered workspace topology. The unit of query routing is [DiscoveredRepo]:
 * [trie] is built from the repos' [DiscoveredRepo.id]s.
 */
data class WorkspaceTopology(
  val root: Path,
  val scale: ScaleTier,
  val repos: List<DiscoveredRepo>,
  val metaManifests: List<String> = emptyList(),
  val visitedDirs: Int = 0,
  val budgetExceeded: Boolean = false,
) {
  /** Path index over [dirs], built lazily on first access. */
  val trie: PathIndex by lazy { PathIndex.build(dirs) }

  /**
   * Rebuilt on every access, while trie reads it once on first use.
   */
  val dirs: List<String> get() = repos.map { it.id }

  val isMultiRepo: Boolean get() = repos.size > 1

  /**
   * Repos with a null tracked count add 0. Summing as Long keeps large totals from overflowing
   * Int.
   */
  val totalTrackedFiles: Long get() = repos.sumOf { it.signals.trackedFileCount?.toLong() ?: 0L }

  companion object {
    /** A standard-scale topology with no repos for [root]. */
    fun forRoot(root: Path): WorkspaceTopology =
      WorkspaceTopology(root, ScaleTier.STANDARD, emptyList())
  }
}
