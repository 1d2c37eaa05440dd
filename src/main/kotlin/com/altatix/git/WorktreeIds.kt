/*
 * Maps a path to a blob id, kept with the file size and modified time seen when the file was
 * hashed. find returns the id only while both still match, and it counts every lookup as a hit or
 * a load. keep stores a copy of the id, so later writes to the caller's array do not reach it.
 */
package com.altatix.git

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Blob ids of working-tree files, kept by path and valid while the file's size and modified time stay. */
class WorktreeIds {
    private class Kept(val size: Long, val modified: Instant, val id: ByteArray)

    private val ids = ConcurrentHashMap<String, Kept>()
    private val hitCount = AtomicLong()
    private val loadCount = AtomicLong()

    val size: Int get() = ids.size
    val hits: Long get() = hitCount.get()
    val loads: Long get() = loadCount.get()

    /** The id kept for [path] at this [size] and [modified] time, or null when it must be hashed. */
    fun find(path: String, size: Long, modified: Instant): ByteArray? {
        val kept = ids[path]?.takeIf { it.size == size && it.modified == modified }
        (if (kept == null) loadCount else hitCount).incrementAndGet()
        return kept?.id
    }

    fun keep(path: String, size: Long, modified: Instant, id: ByteArray) {
        ids[path] = Kept(size, modified, id.copyOf())
    }

    fun clear() = ids.clear()
}
