package com.altatix.git.scope

/**
 * Evidence that a repo is a big local checkout or uses classic Git
 * performance knobs.
 */
public data class MonorepoSignals(
    // null means the count was not computed
    val trackedFileCount: Int? = null,
    val sparseCheckout: Boolean = false,
    val sparseConeMode: Boolean = false,
    val sparseIndex: Boolean = false,
    val splitIndex: Boolean = false,
    val fsMonitorEnabled: Boolean = false,
    val untrackedCache: Boolean = false,
    val manyFilesFeature: Boolean = false,
    val hasCommitGraph: Boolean = false,
    val hasMultiPackIndex: Boolean = false,
    val workspaceAnchors: List<String> = emptyList()
) {
    public companion object {
        /**
         * Carries no evidence: count not computed, every flag false, no workspace anchors.
         */
        public val EMPTY: MonorepoSignals = MonorepoSignals()
    }
}
