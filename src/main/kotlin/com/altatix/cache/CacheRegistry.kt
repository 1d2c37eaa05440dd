/*
 * Keeps one pair of report and reset callbacks per cache name in a concurrent map, so caches can
 * register, report and reset from any thread. Registering a name again replaces its earlier pair,
 * and reports always come sorted by name.
 */
package com.altatix.cache

import java.util.concurrent.ConcurrentHashMap

/** The caches a program keeps, by name: each gives its report and can be reset. */
class CacheRegistry {
    private class Registered(val report: () -> CacheReport, val reset: () -> Unit)

    private val registered = ConcurrentHashMap<String, Registered>()

    fun register(name: String, cache: MemoryCache<*, *>) = register(name, { cache.report(name) }, cache::clear)

    /**
     * Resetting a disk space deletes its whole folder, files and subfolders included.
     */
    fun register(space: DiskSpace) = register(space.name, space::report) { space.folder.toFile().deleteRecursively() }

    fun register(name: String, report: () -> CacheReport, reset: () -> Unit) {
        registered[name] = Registered(report, reset)
    }

    /** One report per registered cache, by name. */
    fun reports(): List<CacheReport> = registered.entries.sortedBy { it.key }.map { it.value.report() }

    /** Runs the reset registered under [name]; false when none is. */
    fun reset(name: String): Boolean = registered[name]?.reset?.invoke() != null
}
