/*
 * Immutable value pairing a size with a modification instant, compared by value.
 */
package com.altatix.git

import java.time.Instant

data class GitFileStamp(val size: Long, val modified: Instant)
