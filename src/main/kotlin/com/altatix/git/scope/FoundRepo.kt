package com.altatix.git.scope

import java.nio.file.Path

/** A repository worktree found while scanning, with its optional parent repo id. */
data class FoundRepo(val worktree: Path, val parentRepoId: String? = null)
