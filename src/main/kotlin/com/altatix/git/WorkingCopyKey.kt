package com.altatix.git

/**
 * The git-relevant state of one working-tree file: the repo it belongs to ([gitDir]),
 * its [state], and its [position].
 */
data class WorkingCopyKey(val gitDir: String, val state: String, val position: Long)
