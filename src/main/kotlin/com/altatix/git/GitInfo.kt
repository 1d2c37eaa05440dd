package com.altatix.git

/**
 * Git state of a repository.
 *
 * @property branch current branch
 * @property head current revision
 * @property dirty whether the work tree is dirty
 * @property refs the repository's refs
 */
data class GitInfo(
    val repository: Boolean,
    val branch: String? = null,
    val head: String? = null,
    val dirty: Boolean = false,
    val suggestedBase: String? = null,
    val suggestedHead: String? = null,
    val suggestion: String? = null,
    val refs: List<GitRefInfo> = emptyList(),
) {
    companion object {
        /**
         * Stands for a non-repository; every other field keeps its empty default.
         */
        val NONE = GitInfo(false)
    }
}
