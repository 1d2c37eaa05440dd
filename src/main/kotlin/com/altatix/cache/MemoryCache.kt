/*
 * Keeps values in an access-ordered LinkedHashMap guarded by the instance lock, together with a
 * running total weight and hit and miss counters. Every public call goes through notify. Under the
 * lock, notify collects whatever leaves the cache into a list, and it passes each pair to onEvict
 * only after the lock is released, so a callback never runs while the cache is locked. On a miss,
 * get registers a CompletableFuture for the first caller. That caller runs load outside the lock
 * while the others wait on the same future.
 */
package com.altatix.cache

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * A get-or-load cache in memory that honours its [policy]: the least recently used entries go
 * past the entry cap or the byte budget (weighed by [weigher]), and an entry expires [MemoryPolicy.maxAge]
 * after it was written. Time comes from [ticker] in nanoseconds, else the system clock. Every entry
 * that leaves by eviction, expiry, invalidation or clear is handed to [onEvict]. The cache is
 * cleared when [scope] ends.
 */
class MemoryCache<K : Any, V : Any>(
    scope: CoroutineScope,
    private val policy: MemoryPolicy,
    private val ticker: (() -> Long?)? = null,
    private val onEvict: ((K, V) -> Unit)? = null,
    private val weigher: ((V) -> Long)? = null,
) {
    private class Entry<V>(val value: V, val written: Long, val weight: Long)

    // Access order, so the first entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    /**
     * Holds the futures of loads in flight, by key; a key is present only from its first miss
     * until its load completes or fails.
     */
    private val loading = HashMap<K, CompletableFuture<V>>()
    private var weight = 0L
    private var hitCount = 0L
    private var missCount = 0L

    init {
        // When the scope's context has no Job, nothing clears the cache on completion.
        scope.coroutineContext[Job]?.invokeOnCompletion { clear() }
    }

    /** The value kept for [key], or null when there is none or it expired. */
    fun getIfPresent(key: K): V? = notify { gone -> live(key, gone)?.value }

    /** The value kept for [key], else what [load] gives, kept; concurrent loads of a key share one. */
    fun get(key: K, load: () -> V): V {
        var mine = false
        val future = notify { gone ->
            live(key, gone)?.let { hitCount++; return@notify CompletableFuture.completedFuture(it.value) }
            missCount++
            loading.getOrPut(key) { mine = true; CompletableFuture() }
        }
        // A caller that got a hit, or found another caller's load pending, waits here. An
        // exception from the shared load is rethrown as its cause, unwrapped.
        if (!mine) {
            try {
                return future.join()
            } catch (failure: CompletionException) {
                throw failure.cause ?: failure
            }
        }
        // The load runs without the lock, so slow loads do not block other keys. On failure the
        // future is removed before it is failed, so the next get starts a fresh load instead of
        // joining a failed one.
        val value = try {
            load()
        } catch (failure: Throwable) {
            synchronized(this) { loading.remove(key) }
            future.completeExceptionally(failure)
            throw failure
        }
        notify { gone ->
            loading.remove(key)
            val entry = Entry(value, now(), weigher?.invoke(value) ?: 0L)
            // Replacing a value reports the old one as gone, and its weight is subtracted before
            // the new weight is added.
            entries.put(key, entry)?.let { old -> weight -= old.weight; gone += key to old.value }
            weight += entry.weight
            // For example, with maxEntries 2 and entries a then b, storing c evicts a, unless a
            // was read after b was stored.
            trim(gone)
        }
        future.complete(value)
        return value
    }

    fun invalidate(key: K) = notify { gone ->
        entries.remove(key)?.let { weight -= it.weight; gone += key to it.value }
        Unit
    }

    /** Drops every entry whose key [predicate] accepts. */
    fun invalidateIf(predicate: (K) -> Boolean) = notify { gone -> removeIf(gone) { key, _ -> predicate(key) } }

    /** The live values, least recently used first. */
    fun values(): List<V> = notify { gone ->
        expire(gone)
        entries.values.map { it.value }
    }

    fun clear() = notify { gone -> removeIf(gone) { _, _ -> true } }

    /** The live entries, their weight, hits and misses, under [name]. */
    fun report(name: String): CacheReport = notify { gone ->
        expire(gone)
        CacheReport(name, "memory", entries.size, hitCount, missCount, weight)
    }

    /**
     * When the ticker returns null, that one call falls back to System.nanoTime.
     */
    private fun now(): Long = ticker?.invoke() ?: System.nanoTime()

    /**
     * Expiry is inclusive: with a maxAge of 5 seconds, an entry written at tick 0 is expired at
     * tick 5,000,000,000.
     */
    private fun expired(entry: Entry<V>, now: Long): Boolean =
        policy.maxAge != null && now - entry.written >= policy.maxAge.toNanos()

    private fun live(key: K, gone: MutableList<Pair<K, V>>): Entry<V>? {
        val entry = entries[key] ?: return null
        if (!expired(entry, now())) return entry
        entries.remove(key)
        weight -= entry.weight
        gone += key to entry.value
        return null
    }

    private fun expire(gone: MutableList<Pair<K, V>>) {
        val now = now()
        removeIf(gone) { _, entry -> expired(entry, now) }
    }

    private fun trim(gone: MutableList<Pair<K, V>>) {
        expire(gone)
        val iterator = entries.entries.iterator()
        // If only the newly stored value is left and it alone weighs more than maxBytes, it is
        // evicted too, leaving the cache empty.
        while (iterator.hasNext() && over()) {
            val (key, entry) = iterator.next()
            iterator.remove()
            weight -= entry.weight
            gone += key to entry.value
        }
    }

    private fun over(): Boolean =
        (policy.maxEntries != null && entries.size > policy.maxEntries) ||
            (policy.maxBytes != null && weight > policy.maxBytes)

    private fun removeIf(gone: MutableList<Pair<K, V>>, predicate: (K, Entry<V>) -> Boolean) {
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val (key, entry) = iterator.next()
            if (!predicate(key, entry)) continue
            iterator.remove()
            weight -= entry.weight
            gone += key to entry.value
        }
    }

    // Runs [block] under the lock, then hands what left the cache to onEvict outside it.
    private inline fun <T> notify(block: (MutableList<Pair<K, V>>) -> T): T {
        val gone = mutableListOf<Pair<K, V>>()
        val result = synchronized(this) { block(gone) }
        gone.forEach { (key, value) -> onEvict?.invoke(key, value) }
        return result
    }
}
