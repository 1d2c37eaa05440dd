package com.altatix.git

import java.nio.file.Path

/**
 * The group of repositories a folder holds and how the user is working across them.
 *
 * [id] is [ALL] when the scope spans every repository here, otherwise the folder-relative
 * dir of the one repository in scope. [parts] lists the repositories the scope covers.
 */
data class GitScope(val id: String, val parts: List<Part>) {
  /** True when the scope spans every repository. */
  val all: Boolean get() = id == ALL

  /**
   * The one repository owning [path] (folder-relative), the deepest nested one when they nest.
   */
  fun partOf(path: String): Part? = parts.filter { it.holds(path) }.maxByOrNull { it.dir.length }

  /** One repository of a [GitScope], at its folder-relative [dir] ("" for the folder's own). */
  data class Part(val dir: String, val folder: Path) {
    /** Whether the folder-relative [path] is this repository or sits under it. */
    fun holds(path: String): Boolean =
      dir.isEmpty() || path == dir || path.startsWith("$dir/")
  }

  /**
   * ALL is the only id that lists every part; any other id names the dir of the lone part, which
   * is how GitScopes.scope builds a scope.
   */
  companion object {
    /** The [id] of a scope spanning every repository. */
    const val ALL = "*"
  }
}
