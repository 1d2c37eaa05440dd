package com.altatix.git.scope

import java.nio.file.Path

/** One repository found inside a folder scope. */
data class DiscoveredRepo(
    /** Id of this repo within the folder scope. */
    val id: String,
    val name: String,
    /** The repo's working directory. */
    val worktree: Path,
    /** The repo's `.git` directory. */
    val gitDir: Path,
    /** The storage directory containing objects and refs (follows commondir for linked worktrees). */
    val commonDir: Path,
    val kind: RepoKind,
    /** Id of the parent repo, if any. */
    val parentRepoId: String? = null,
    val branch: String? = null,
    val headRef: String? = null,
    val indexMtimeMillis: Long? = null,
    val signals: MonorepoSignals = MonorepoSignals.EMPTY,
) {
    /** True for repos with over 50,000 tracked files or with a sparse checkout or sparse index. */
    val isMassiveMonorepo: Boolean
        get() {
            val count = signals.trackedFileCount
            // A null count is treated as zero; exactly 50,000 files alone isn't massive.
            return (count ?: 0) > ScaleTier.MONOREPO_TRACKED_THRESHOLD || signals.sparseCheckout || signals.sparseIndex
        }
}
