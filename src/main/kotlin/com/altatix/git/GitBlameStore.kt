package com.altatix.git

import java.nio.file.Path

/**
 * Where computed blames can be kept between runs, keyed by worktree, path and blob id.
 */
interface GitBlameStore {

    /**
     * Null is a miss, not an error. A store may also miss on entries it cannot decode.
     */
    fun load(worktree: Path, path: String, blob: String): GitFileBlame?

    fun save(worktree: Path, path: String, blob: String, blame: GitFileBlame)

    companion object {

        /** Compute only, remember nothing. */
        val NONE: GitBlameStore = object : GitBlameStore {
            override fun load(worktree: Path, path: String, blob: String): GitFileBlame? = null

            override fun save(worktree: Path, path: String, blob: String, blame: GitFileBlame) = Unit
        }
    }
}
