package com.altatix.cache

import java.time.Duration

/** An entry of a [DiskSpace] reads as missing [maxAge] after it was written, or once unread for [idleAge]. */
data class DiskPolicy(val maxAge: Duration, val idleAge: Duration)
