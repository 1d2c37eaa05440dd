/*
 * Tests the working copy status cache, and how the git readers' caches appear in a CacheRegistry.
 * The first test checks what a status entry is keyed by: HEAD, the index, the config, info/exclude
 * and a clock value. The second registers the caches of GitReads, then those of GitInfoReader,
 * into one registry. It checks their names, live counts, hits and misses, and that a reset empties
 * the working tree ids and the blame disk space.
 */
package app.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.git.GitBlameStore
import com.altatix.git.GitReads
import com.altatix.git.GitRepository
import com.altatix.git.TestRepo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The registry name of the working tree id cache, used for both reports and resets.
 */
private const val IDS = "Working tree file ids"

class StatusCacheRegistryTest {
    @TempDir lateinit var tmp: Path

    /**
     * single throws unless exactly one report carries the name, so these lookups also fail on a
     * name registered twice.
     */
    private fun CacheRegistry.report(name: String) = reports().single { it.name == name }
    private fun CacheRegistry.entries(name: String) = report(name).entries

    @Test
    fun `status is reused while HEAD, index, config, info-exclude and clock stay, one entry per git directory`() {
        val scope = CoroutineScope(Job())
        // The clock value takes part in the status key; a null clock turns reuse off.
        var clock: Long? = 1L
        val cache = WorkingCopyStatusCache(scope, { clock })
        val registry = CacheRegistry().also(cache::registerMetrics)
        val repo = TestRepo(tmp.resolve("r"))
        val other = TestRepo(tmp.resolve("o"))
        repo.commit("first", "a.txt" to "one\n")
        val git = repo.git.repository
        var last = cache.statusFor(git)
        assertTrue(last.isClean)
        repo.write("a.txt", "edited\n")
        // Editing a file changes none of the watched inputs, so the same status object comes back,
        // still clean.
        assertSame(last, cache.statusFor(git), "a working-tree edit alone reuses the status")
        // Each change touches one input in turn: the clock, the index, HEAD, the config and
        // info/exclude.
        val changes = listOf<() -> Unit>(
            { clock = 2L },
            { repo.git.add().addFilepattern("a.txt").call() },
            { repo.commit("second") },
            { git.config.apply { setString("user", null, "name", "Bo") }.save() },
            { Files.writeString(git.directory.toPath().resolve("info/exclude").also { Files.createDirectories(it.parent) }, "*.log\n") },
        )
        // Each change must produce a new status object, which the very next call then reuses.
        for (change in changes) {
            change()
            val next = cache.statusFor(git)
            assertNotSame(last, next)
            assertSame(next, cache.statusFor(git))
            last = next
        }
        // All those changes replaced the one entry for this git directory, and a second repository
        // adds its own entry.
        assertEquals(1, registry.entries("Working copy status"))
        cache.statusFor(other.git.repository)
        assertEquals(2, registry.entries("Working copy status"))
        clock = null
        // With a null clock, two calls in a row give different objects.
        assertNotSame(cache.statusFor(git), cache.statusFor(git), "without a clock every call scans")
        repo.close(); other.close()
        scope.cancel()
    }

    @Test
    fun `the registry lists every cache with live counts, and resetting the working tree ids empties them`() = runBlocking {
        val repo = TestRepo(tmp.resolve("r"))
        repo.commit("first", "a.txt" to "one\n", "b.txt" to "two\n")
        repo.write("a.txt", "edited\n")
        val disk = DiskCache(tmp.resolve("disk"))
        val registry = CacheRegistry()
        val scope = CoroutineScope(Job())
        val status = WorkingCopyStatusCache(scope, { 1L })
        try {
            GitReads({ repo.dir }, { emptyList() }, { 1L }).use { reads ->
                reads.registerCaches(registry, disk)
                reads.info()
                // Reading info once fills one status entry.
                assertEquals(setOf("Git status", IDS, "git-blame"), registry.reports().map { it.name }.toSet())
                assertEquals(1, registry.entries("Git status"))
                // The kept repositories are shared by the whole JVM, so only what these changes add is counted.
                registry.reset(IDS)
                // Diffs HEAD against the working tree through the shared repository, which looks
                // up working tree file ids.
                val changes = { GitRepository.shared(repo.dir)!!.use { it.changes(it.resolve("HEAD")!!, it.resolve("WORKTREE")!!) } }
                changes()
                val first = registry.report(IDS)
                changes()
                // The second diff finds both files' ids kept: two entries, two more hits and no
                // new misses.
                assertEquals(Triple(2, first.hits + 2, first.misses), registry.report(IDS).let { Triple(it.entries, it.hits, it.misses) })
                assertTrue(registry.reset(IDS))
                // After the reset, the first value of GitRepository.worktreeIds is expected to be
                // zero.
                assertEquals(0, GitRepository.worktreeIds.first)
                reads.blame("a.txt"); reads.blame("b.txt")
                // Blaming two files stores two entries in the git-blame disk space.
                assertEquals(2, registry.entries("git-blame"))
                val walks = GitRepository.blameReads
                // Resetting the disk space deletes its folder, so blaming b.txt again must walk
                // the history once more.
                assertTrue(registry.reset("git-blame"))
                assertEquals(0, registry.entries("git-blame"))
                reads.blame("b.txt")
                assertEquals(walks + 1, GitRepository.blameReads, "a reset space is walked again")
            }
            RepositoryRegistry().use { repositories ->
                GitInfoReader(repositories, { repo.dir }, { emptyList() }, { 1L }, workingCopyStatusCache = status).use { reader ->
                    reader.registerCaches(registry, disk)
                    repositories.registerMetrics(registry)
                    status.registerMetrics(registry)
                    assertEquals(
                        setOf("Git status", IDS, "Open Git repositories", "Working copy status", "git-blame"),
                        registry.reports().map { it.name }.toSet(),
                    )
                    assertTrue(reader.readInfo().dirty)
                    assertEquals(1, registry.entries("Git status"))
                    assertEquals(1, registry.entries("Working copy status"))
                    // Two diffs through the registry keep one open repository. The first diff
                    // misses both files and the second hits both.
                    repeat(2) { repositories.openRepository(repo.dir)!!.use { it.diffRevisions(it.revisionOf("HEAD")!!, it.revisionOf("WORKTREE")!!) } }
                    assertEquals(1, registry.entries("Open Git repositories"))
                    assertEquals(Triple(2, 2L, 2L), registry.report(IDS).let { Triple(it.entries, it.hits, it.misses) })
                    registry.reset(IDS)
                    // Resetting the ids leaves the open repositories kept.
                    assertEquals(0, registry.entries(IDS))
                    assertEquals(1, registry.entries("Open Git repositories"))
                }
            }
        } finally {
            // Puts the blame stores held by GitRepository and GitRepo back to none before the
            // scope and the repository are closed.
            GitRepository.keepBlames(GitBlameStore.NONE)
            GitRepo.registerBlameStore(BlameStore.noop)
            scope.cancel()
            repo.close()
        }
    }
}
