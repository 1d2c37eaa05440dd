/*
 * A scope is an id plus a list of parts, each pairing a dir string with a folder path. partOf
 * hands the path to a lazily built PathIndex over all part dirs and maps any dir it returns back
 * to its Part; the ids "*" and "@active" mark multi scopes.
 */
package com.altatix.git.scope

import app.git.PathIndex
import java.nio.file.Path

public data class GitScope(
    public val id: String,
    public val parts: List<Part>
) {

    /**
     * If two parts share a dir, associateBy keeps the later one.
     */
    private val partsByDir: Map<String, Part> by lazy { parts.associateBy(Part::dir) }

    private val trie: PathIndex by lazy { PathIndex.build(parts.map(Part::dir)) }

    public val all: Boolean get() = id == ALL

    public val active: Boolean get() = id == ACTIVE

    public val multi: Boolean get() = all || active

    public fun partOf(path: String): Part? = trie.lookup(path)?.let { partsByDir[it] }

    public data class Part(public val dir: String, public val folder: Path) {
        /**
         * An empty dir holds every path; dir "src" holds "src" and "src/a" but not "srcx".
         */
        public fun holds(path: String): Boolean =
            dir.isEmpty() || path == dir || path.startsWith("$dir/")
    }

    public companion object {

        public const val ALL: String = "*"

        public const val ACTIVE: String = "@active"
    }
}
