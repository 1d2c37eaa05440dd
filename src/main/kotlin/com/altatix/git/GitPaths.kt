package com.altatix.git

import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter

/**
 * Translates paths between what a folder sees and what its git repository sees.
 * A folder is either inside the repository, narrowed to a part of it, or around it.
 */
open class GitPaths(private val prefix: String, private val outer: String = "") {

    init {
        require(prefix.isEmpty() || outer.isEmpty()) {
            "A folder is either inside a repository or around it"
        }
    }

    val narrowed: Boolean get() = prefix.isNotEmpty()

    /** The filter when narrowed, otherwise null. */
    val filter: TreeFilter?
        get() = if (prefix.isEmpty()) null else PathFilter.create(prefix.trimEnd('/'))

    /** A path of the dir as the repository sees it, or null when it lies outside the repository. */
    fun inside(path: String): String? = when {
        // With prefix "lib/", "a.txt" becomes "lib/a.txt".
        outer.isEmpty() -> prefix + path
        // The folder itself, named with or without its slash, is the repository root.
        path.isEmpty() || path == outer.trimEnd('/') -> ""
        path.startsWith(outer) -> path.removePrefix(outer)
        else -> null
    }

    /** A repository path as the dir sees it, or null when it lies outside the dir. */
    fun shown(path: String): String? = when {
        // A folder around the repository holds every repository path, so this branch never returns
        // null.
        outer.isNotEmpty() -> outer + path
        prefix.isEmpty() -> path
        path.startsWith(prefix) -> path.removePrefix(prefix)
        else -> null
    }

    companion object {
        fun of(prefix: String, dir: String): GitPaths =
            if (dir.isEmpty()) {
                GitPaths(prefix)
            } else {
                // Trailing slashes collapse to one, so "sub//" and "sub" both give outer "sub/".
                GitPaths("", "${dir.trimEnd('/')}/")
            }
    }
}
