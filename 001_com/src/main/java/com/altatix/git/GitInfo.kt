package com.altatix.git

data class GitInfo(
    val repository: Boolean,
    val branch: String? = null,
    val head: String? = null,
    val dirty: Boolean = false,
    val suggestedBase: String? = null,
    val suggestedHead: String? = null,
    val suggestion: String? = null,
    val refs: List<GitRefInfo> = emptyList()
) {
    companion object {
        /**
         * Shared marker for a non-repository, with every other field left at its default.
         */
        val NONE = GitInfo(repository = false)
    }
}
