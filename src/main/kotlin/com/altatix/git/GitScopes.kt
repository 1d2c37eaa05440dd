package com.altatix.git

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The repositories under each working folder, and how the user is working across them. The id a
 * choice stores is a repository's folder relative to that folder ([GitScope.ALL] for the whole set).
 */
class GitScopes {
  /**
   * Both maps are keyed by the folder's real path, so every spelling of one folder shares one
   * cache and one choice.
   */
  private val known = ConcurrentHashMap<Path, List<String>>()
  private val chosen = ConcurrentHashMap<Path, String>()

  /**
   * The git repositories under [folder], computed once per folder and cached. Empty when it holds
   * none, or cannot be resolved.
   */
  fun repositories(folder: Path): List<String> {
    val real = folder.real() ?: return emptyList()
    // Kotlin's getOrPut on a concurrent map may scan twice under a race but keeps one list.
    return known.getOrPut(real) { GitRepositories.under(real) }
  }

  /**
   * A fresh scan of [folder]'s repositories, overwriting the cached list. Unlike [repositories]
   * (which computes once), this picks up a repository created later. Empty when nothing resolves.
   */
  fun refresh(folder: Path): List<String> {
    val real = folder.real() ?: return emptyList()
    val found = GitRepositories.under(real)
    known[real] = found
    return found
  }

  /**
   * Narrows [folder]'s workspace to the repository with [id] (its path relative to the folder, or
   * [GitScope.ALL]), or clears the choice when [id] is null, returning the new scope. Throws
   * `IllegalArgumentException` for an id that is not a repository under this folder.
   */
  fun choose(folder: Path, id: String?): GitScope? {
    val real = folder.real() ?: return null
    if (id == null) chosen.remove(real)
    else {
      // Checked against the cached list, so a repository created after the first scan is refused
      // until refresh runs.
      require(id == GitScope.ALL || id in repositories(real)) { "No repository at $id in this folder." }
      chosen[real] = id
    }
    return scope(real)
  }

  /**
   * The repositories [folder] holds (with the user's choice applied), or null without one. Without a
   * valid choice, a lone repository is in scope by itself, otherwise all of them.
   */
  fun scope(folder: Path): GitScope? {
    val real = folder.real() ?: return null
    val all = repositories(real)
    if (all.isEmpty()) return null
    // A stored choice no longer listed is ignored, not removed. E.g. all = ["app"] gives "app";
    // all = ["", "lib"] gives ALL.
    val id = chosen[real]?.takeIf { it == GitScope.ALL || it in all }
              ?: all.singleOrNull() ?: GitScope.ALL
    val dirs = if (id == GitScope.ALL) all else listOf(id)
    return GitScope(id, dirs.map { GitScope.Part(it, if (it.isEmpty()) real else real.resolve(it)) })
  }

  /**
   * The repositories [folder] holds, each by its id (its path relative to the folder, empty for the
   * folder's own). The chosen repository, when a single one is in scope, leads.
   */
  fun lookup(folder: Path): List<String> {
    val all = repositories(folder)
    val chosen = scope(folder)?.takeUnless { it.all }?.id
    return listOfNotNull(chosen) + all.filter { it != chosen }
  }

  /**
   * Which repository of [folder] owns [path] (folder-relative): the deepest nested one when they
   * nest, null when none holds it.
   */
  fun holding(folder: Path, path: String): String? =
    repositories(folder)
      .filter { it.isEmpty() || path == it || path.startsWith("$it/") }
      .maxByOrNull { it.length }

  /**
   * toRealPath throws for a missing folder, which callers turn into an empty or null result.
   */
  private fun Path.real(): Path? = runCatching { toRealPath() }.getOrNull()
}
