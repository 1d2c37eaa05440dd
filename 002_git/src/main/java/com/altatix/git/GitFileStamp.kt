package com.altatix.git

import java.time.Instant

/** A file's size and last-modified time. */
data class GitFileStamp(val size: Long, val modified: Instant)
