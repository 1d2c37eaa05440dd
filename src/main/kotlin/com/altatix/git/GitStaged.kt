/*
 * Groups an id, a size and a millisecond modification time into one value.
 */
package com.altatix.git

/**
 * Being a data class, two instances are equal only when all three fields match.
 */
data class GitStaged(val id: String, val size: Long, val modifiedMillis: Long)
