/*
 * Cache key: data-class equality requires root, state and position all to match.
 */
package com.altatix.git

import java.nio.file.Path

data class GitInfoKey(val root: Path, val state: String, val position: Long)
