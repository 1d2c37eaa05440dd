/*
 * Groups a repository's git directory, common directory and its RepoKind.
 */
package com.altatix.git.scope

import java.nio.file.Path

internal data class GitDirLayout(
    val gitDir: Path,
    val commonDir: Path,
    val kind: RepoKind
)
