/*
 * Tests the two history caches, GitHistoryCache and ComCache, through one adapter so each check
 * runs against both. A cache shares one walk between concurrent callers and keeps the reading
 * until HEAD moves or the folder is forgotten. It answers a narrower since window from a wider
 * kept reading. It also asks a commit store for per-commit file changes, so only the rest are
 * diffed and saved. Each cache's walk passes through an around hook that waits on a gate, which
 * lets a test hold a walk open while more callers arrive.
 */
package com.altatix.git

import app.git.FileChangeStore
import app.git.RepositoryRegistry
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import com.altatix.git.history.GitHistoryCache as ComCache

class HistoryCacheTest {
    @TempDir lateinit var tmp: Path

    /** One of the two caches, as a test calls it. */
    private class Cache(
        val name: String,
        val history: suspend (Path, Long?) -> GitHistory?,
        val reads: () -> Int,
        val forget: (Path) -> Unit,
        val gate: CompletableDeferred<Unit>,
    )

    /**
     * A change no diff of the test repositories would produce, so finding it in a result proves
     * the commit came from the store.
     */
    private val kept = GitFileChange("kept.txt", null, "added", 7, 0)

    /** Both caches over one scope, each waiting for its own gate before it walks and keeping commits in a store. */
    private fun both(
        scope: CoroutineScope,
        registry: RepositoryRegistry,
        gates: List<CompletableDeferred<Unit>>,
        known: String,
        saved: MutableMap<String, Set<String>>,
    ): List<Cache> {
        /**
         * Supplies kept for the one known sha and nothing else; saves are recorded per cache name,
         * merged as a union of sha sets.
         */
        val store = object : GitCommitStore {
            override fun load(folder: Path, shas: Collection<String>) = if (known in shas) mapOf(known to listOf(kept)) else emptyMap()
            override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) { saved.merge("git", changes.keys, Set<String>::plus) }
        }
        /**
         * Loads through the same stub, but records saves under "com" so each cache's saves can be
         * told apart.
         */
        val changeStore = object : FileChangeStore {
            override fun loadChanges(workTree: Path, shas: Collection<String>) = store.load(workTree, shas)
            override fun saveChanges(workTree: Path, changes: Map<String, List<GitFileChange>>) { saved.merge("com", changes.keys, Set<String>::plus) }
        }
        /**
         * The around hook awaits the gate before calling read, so a gated test can hold a walk
         * open.
         */
        val git = GitHistoryCache(scope, store = store, around = { _, read -> gates[0].await(); read() })
        val com = ComCache(scope, registry, store = changeStore, around = { _, read -> gates[1].await(); read() })
        return listOf(
            Cache("git", { p, s -> git.history(p, s) }, { git.reads }, { git.forget(it) }, gates[0]),
            Cache("com", { p, s -> com.history(p, s) }, { com.loads }, { com.invalidate(it) }, gates[1]),
        )
    }

    private fun withCaches(known: String = "", saved: MutableMap<String, Set<String>> = HashMap(), gated: Boolean = false, test: suspend CoroutineScope.(List<Cache>) -> Unit) {
        // SupervisorJob keeps one failing child from cancelling the rest; the scope is cancelled
        // in finally so no cache work outlives the test.
        val scope = CoroutineScope(SupervisorJob())
        // Ungated runs complete both gates up front, so walks start at once.
        val gates = List(2) { CompletableDeferred<Unit>().apply { if (!gated) complete(Unit) } }
        try {
            RepositoryRegistry().use { registry -> runBlocking { test(this, both(scope, registry, gates, known, saved)) } }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `callers share one walk until HEAD moves or the folder is forgotten`() {
        TestRepo(tmp.resolve("repo")).use { repo ->
            repo.commit("first", "a.txt" to "1\n")
            withCaches(gated = true) { caches ->
                for (cache in caches) {
                    // Both calls start before the gate opens; the 300 ms delay lets both reach the
                    // cache before the one walk is released.
                    val one = async(Dispatchers.Default) { cache.history(repo.dir, null) }
                    val two = async(Dispatchers.Default) { cache.history(repo.dir, null) }
                    delay(300)
                    cache.gate.complete(Unit)
                    assertEquals(one.await(), two.await(), cache.name)
                    assertEquals(1, cache.reads(), cache.name)
                    // A third call on the same HEAD is answered without a new walk.
                    assertEquals(one.await(), cache.history(repo.dir, null), cache.name)
                    assertEquals(1, cache.reads(), cache.name)
                }
                val second = repo.commit("second", "a.txt" to "2\n")
                for (cache in caches) {
                    // The new commit moves HEAD, so the kept reading is dropped and the count
                    // rises to 2.
                    assertEquals(second.name, assertNotNull(cache.history(repo.dir, null)).head, cache.name)
                    assertEquals(2, cache.reads(), cache.name)
                    cache.forget(repo.dir)
                    // forget forces a walk even though HEAD did not move.
                    assertEquals(2, assertNotNull(cache.history(repo.dir, null)).commits.size, cache.name)
                    assertEquals(3, cache.reads(), cache.name)
                    // A folder with no repository gives null.
                    assertNull(cache.history(tmp.resolve("missing"), null), cache.name)
                }
            }
        }
    }

    @Test
    fun `a kept reading answers a narrower window only`() {
        TestRepo(tmp.resolve("repo")).use { repo ->
            val times = (1..3).map { repo.commit("c$it", "a.txt" to "$it\n").commitTime * 1000L }
            withCaches { caches ->
                for (cache in caches) {
                    // Since c2's time gives c2 and c3; the later window of c3 alone is then cut
                    // from this reading, with no second walk.
                    assertEquals(2, assertNotNull(cache.history(repo.dir, times[1])).commits.size, cache.name)
                    val narrow = assertNotNull(cache.history(repo.dir, times[2]))
                    assertEquals(times[2] to 1, narrow.since to narrow.commits.size, cache.name)
                    assertEquals(1, cache.reads(), cache.name)
                    // The whole history is wider than any kept window, so it needs a walk; after
                    // that, the c2 window is cut from it with since kept at times[1].
                    assertEquals(3, assertNotNull(cache.history(repo.dir, null)).commits.size, cache.name)
                    assertEquals(2, cache.reads(), cache.name)
                    assertEquals(times[1], assertNotNull(cache.history(repo.dir, times[1])).since, cache.name)
                    assertEquals(2, cache.reads(), cache.name)
                }
            }
        }
    }

    @Test
    fun `commits the store holds are not diffed again and the diffed ones are saved`() {
        TestRepo(tmp.resolve("repo")).use { repo ->
            val first = repo.commit("first", "a.txt" to "1\n")
            val second = repo.commit("second", "a.txt" to "2\n")
            val saved = HashMap<String, Set<String>>()
            // first is known to the store, so its files come back as kept while second is diffed
            // to a.txt with one line added and one removed, and only second's sha is saved.
            withCaches(first.name, saved) { caches ->
                for (cache in caches) {
                    val history = assertNotNull(cache.history(repo.dir, null))
                    assertEquals(listOf(listOf(GitFileChange("a.txt", null, "modified", 1, 1)), listOf(kept)), history.commits.map { it.files }, cache.name)
                    assertEquals(setOf(second.name), saved[cache.name], cache.name)
                }
            }
        }
    }
}
