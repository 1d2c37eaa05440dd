/*
 * Records a removal as a path, its origin and a line count.
 */
package com.altatix.git

data class GitRemoval(
    val path: String,
    val origin: String,
    val lines: Int,
)
