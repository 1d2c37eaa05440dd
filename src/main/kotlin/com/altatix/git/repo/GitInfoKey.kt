/*
 * Data class whose generated equality and hash combine a repository root path, a state string and
 * a position.
 */
package com.altatix.git.repo

import java.nio.file.Path

internal data class GitInfoKey(
    val root: Path,
    val state: String,
    val position: Long,
)
