package com.altatix.cache

import java.time.Duration

/**
 * The limits of a [MemoryCache]: at most [maxEntries] entries, each dropped [maxAge] after it was
 * written, and together weighing at most [maxBytes]. A null limit is not enforced.
 */
data class MemoryPolicy(
    val maxEntries: Long? = null,
    val maxAge: Duration? = null,
    val maxBytes: Long? = null,
)
