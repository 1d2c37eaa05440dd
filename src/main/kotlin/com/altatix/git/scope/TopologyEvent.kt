/*
 * Defines a sealed set of workspace topology changes; each variant records only the directory,
 * repo or path it concerns.
 */
package com.altatix.git.scope

/** A detected change in the workspace topology. */
sealed interface TopologyEvent {
  data class RepoSetChanged(val dir: String) : TopologyEvent
  data class RefMoved(val repo: String) : TopologyEvent
  data class IndexChanged(val repo: String) : TopologyEvent
  data class SourceChanged(val repo: String, val path: String) : TopologyEvent
  data class Unowned(val path: String) : TopologyEvent
}
