package com.altatix.git

data class GitChange(
    val path: String,
    val oldPath: String?,
    val status: String
) {
    /**
     * Added files have no base and deleted files no head; renames take the base from oldPath.
     */
    val basePath: String? get() = if (status == "added") null else oldPath ?: path
    val headPath: String? get() = if (status == "deleted") null else path
}
