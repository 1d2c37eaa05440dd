package com.altatix.git

/** One path changed between two commits, and how. */
data class GitChange(
    val path: String,
    val oldPath: String?,
    val status: String,
) {
    /**
     * The path this change's old side can be read at: null for an added file,
     * otherwise [oldPath], or [path] when there is none.
     */
    val basePath: String? get() = if (status == "added") null else oldPath ?: path

    /** The path this change's new side can be read at: null for a deleted file, otherwise [path]. */
    val headPath: String? get() = if (status == "deleted") null else path
}
