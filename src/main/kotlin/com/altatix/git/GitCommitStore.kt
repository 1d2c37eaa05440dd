package com.altatix.git

import java.nio.file.Path

/** SHA-keyed store of per-commit file diffs. */
interface GitCommitStore {

    /** Previously saved per-file diffs for [shas]. */
    fun load(folder: Path, shas: Collection<String>): Map<String, List<GitFileChange>>

    /** Persist the per-file diffs computed for a batch. */
    fun save(folder: Path, changes: Map<String, List<GitFileChange>>)

    companion object {
        /** No-op store: per-commit diffs aren't persisted. */
        val NONE: GitCommitStore = object : GitCommitStore {
            // Loading always returns an empty map, so every requested SHA has its diffs computed
            // again; save discards them.
            override fun load(folder: Path, shas: Collection<String>) = emptyMap<String, List<GitFileChange>>()
            override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) {}
        }
    }
}
