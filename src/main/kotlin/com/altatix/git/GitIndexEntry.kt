/*
 * Records a path's size and millisecond modification time; both flags default to false.
 */
package com.altatix.git

data class GitIndexEntry(
    val path: String,
    val size: Long,
    val modifiedMillis: Long,
    val skipWorkTree: Boolean = false,
    val symlink: Boolean = false
)
