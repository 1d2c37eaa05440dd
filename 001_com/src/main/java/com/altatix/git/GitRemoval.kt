package com.altatix.git

/**
 * Equality covers all three fields, so the same path with another origin differs.
 */
data class GitRemoval(val path: String, val origin: String, val lines: Int)
