/*
 * Checks that three ways of getting repository info give the same results: GitInfoCache,
 * GitInfoProvider, and the provider with a status cache. It also checks their caching by state,
 * position and time. Finally it checks that the read facades GitReads and GitInfoReader read each
 * path from the repository that contains it. Repositories are built with TestRepo in a temporary
 * folder.
 */
package app.git

import com.altatix.cache.CacheRegistry
import com.altatix.git.GitInfo
import com.altatix.git.GitInfoCache
import com.altatix.git.GitLineBlame
import com.altatix.git.GitReads
import com.altatix.git.TestRepo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitInfoReadsTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `info of a root gives branch, HEAD, dirty flag, suggested range and refs, NONE outside a repository`() = runBlocking {
        val repo = TestRepo(tmp.resolve("r"))
        repo.commit("first", "a.txt" to "one\n")
        val last = repo.commit("second", "a.txt" to "two\n")
        val outside = Files.createDirectories(tmp.resolve("plain"))
        val scope = CoroutineScope(Job())
        // While position is null every call reads afresh; setting it later makes the sources keep
        // their info until the repository state changes.
        var position: Long? = null
        val registry = RepositoryRegistry()
        // The three sources are driven through the same assertions as plain suspend functions of a
        // path.
        val sources = listOf<suspend (Path) -> GitInfo>(
            GitInfoCache(scope, { position })::get,
            GitInfoProvider(scope, registry, { position })::loadGitInfo,
            GitInfoProvider(scope, registry, { position }, statusCache = WorkingCopyStatusCache(scope, { null }))::loadGitInfo,
        )
        for (info in sources) {
            val clean = info(repo.dir)
            // refs is taken from the result itself, so only its first two entries are checked
            // below: the branch, then the commit by its first 8 characters.
            assertEquals(GitInfo(true, "main", last.name, false, "HEAD~1", "HEAD", "The last commit", clean.refs), clean)
            assertEquals(listOf("branch main", "commit ${last.name.take(8)}"), clean.refs.take(2).map { "${it.kind} ${it.name}" })
            assertEquals(GitInfo.NONE, info(outside))
        }
        // Editing a tracked file without committing makes the info dirty and suggests HEAD against
        // WORKTREE.
        repo.write("a.txt", "three\n")
        for (info in sources) {
            val dirty = info(repo.dir)
            assertEquals(listOf(true, "HEAD", "WORKTREE", "Uncommitted changes"),
                listOf(dirty.dirty, dirty.suggestedBase, dirty.suggestedHead, dirty.suggestion))
        }
        // With a position the info is kept until the repository's state moves.
        position = 1L
        // Kept info still shows the edit as dirty, and a folder outside any repository still gives
        // NONE.
        sources.forEach { assertTrue(it(repo.dir).dirty); assertEquals(GitInfo.NONE, it(outside)) }
        val third = repo.commit("third")
        // A new commit moves the state, so every source shows the new head, and the working tree
        // is expected to be clean.
        sources.forEach { assertEquals(listOf(third.name, false), it(repo.dir).let { info -> listOf(info.head, info.dirty) }) }
        scope.cancel(); registry.close(); repo.close()
    }

    @Test
    fun `info is cached by state and position, one entry per root, at most four, for five seconds`() = runBlocking {
        val roots = (0..5).map { tmp.resolve("root$it") }
        var state = "s1"
        var position: Long? = 1L
        var now = 0L
        var reads = 0
        val scope = CoroutineScope(Job())
        val info = GitInfo(true, "main")
        // roots[5] has no state, which the sources answer with NONE without calling read.
        val stateOf = { root: Path -> if (root == roots[5]) null else state }
        val read = { _: Path -> reads++; info }
        // State, read and clock are all functions of the test's variables. now counts nanoseconds:
        // five seconds is 5,000,000,000 below.
        val cache = GitInfoCache(scope, { position }, stateOf, read) { now }
        val provider = GitInfoProvider(scope, RepositoryRegistry(), { position }, stateOf, null, read) { now }
        // Each object registers into its own registry, so each pass of the loop sees a single
        // report.
        val registries = List(2) { CacheRegistry() }.also { cache.register(it[0]); provider.addGitStatus(it[1]) }
        for ((get, registry) in listOf<suspend (Path) -> GitInfo>(cache::get, provider::loadGitInfo).zip(registries)) {
            // The shared variables are set back so that both passes start from the same counts.
            reads = 0; state = "s1"; position = 1L; now = 0L
            assertEquals(info, get(roots[0]))
            get(roots[0])
            assertEquals(1, reads, "same state and position reuse the entry")
            state = "s2"; get(roots[0])
            position = 2L; get(roots[0])
            assertEquals(3, reads, "a new state or position reads again")
            // The state change and the position change each replaced this root's entry rather than
            // adding one.
            assertEquals(1, registry.reports().single().entries, "older entries of the root are dropped")
            // One nanosecond short of five seconds the entry is still served; one more nanosecond
            // makes it stale.
            now += 4_999_999_999L; get(roots[0])
            assertEquals(3, reads, "still fresh before five seconds")
            now += 1L; get(roots[0])
            assertEquals(4, reads, "stale after five seconds")
            // With roots 1 to 4 added, five roots have been read, yet only four entries remain.
            for (root in roots.subList(1, 5)) get(root)
            assertEquals(4, registry.reports().single().entries, "at most four entries")
            assertEquals(GitInfo.NONE, get(roots[5]))
            // The 4 reads so far plus one each for roots 1 to 4 give 8; roots[5] adds none.
            assertEquals(8, reads, "no state is NONE without reading")
            // Two calls with no position read twice, taking the count from 8 to 10.
            position = null; get(roots[0]); get(roots[0])
            assertEquals(10, reads, "without a position every call reads")
        }
        scope.cancel()
    }

    /** A folder holding repositories `app` (with `app/lib` nested inside) and `b`; their HEADs by name. */
    private fun workspace(ws: Path): Map<String, String> {
        // Creates three repositories, app/lib nested inside app's folder, each with a first commit
        // named after its folder.
        val heads = mapOf(
            "b" to ("y.kt" to "b y\n"), "app" to ("a.kt" to "app a\n"), "app/lib" to ("x.kt" to "lib x\n"),
        ).mapValues { (dir, file) -> TestRepo(ws.resolve(dir)).use { it.commit(dir, file, "README.md" to "$dir\n").name } }
        // The branch only-b exists only in b, so a read at that revision can only come from b.
        TestRepo(ws.resolve("b")).use { it.git.branchCreate().setName("only-b").call() }
        // app gets a second commit that ignores lib/, and the returned map holds this newer head
        // for app.
        return heads + ("app" to TestRepo(ws.resolve("app")).use { it.commit("ignore lib", ".gitignore" to "lib/\n").name })
    }

    @Test
    fun `read facades read each path in the repository that holds it`() = runBlocking {
        val ws = tmp.resolve("ws")
        val heads = workspace(ws)
        // The listed paths span all three repositories; info is expected to be app's.
        GitReads({ ws }, { listOf("app/a.kt", "app/lib/x.kt", "b/y.kt") }).use { reads ->
            assertEquals(heads["app"], reads.info()?.head)
            assertEquals(heads["b"], reads.blame("b/y.kt").commits.single().sha)
            // A path under app/lib is blamed in the nested repository, not in app.
            assertEquals(heads["app/lib"], reads.blame("app/lib/x.kt").commits.single().sha)
            assertEquals("b y\n", reads.file("HEAD", "b/y.kt"))
            // A missing file, a folder with no repository and an unknown revision each give null.
            assertEquals(listOf(null, null, null), listOf(reads.file("HEAD", "b/missing.kt"), reads.file("HEAD", "c/z.kt"), reads.file("nope", "b/y.kt")))
            assertEquals(GitLineBlame.NONE, reads.blame("c/z.kt"))
            assertEquals(mapOf("b/y.kt" to "b y\n"), reads.texts("only-b", ".kt"))
            // Suffix matching ignores case, and only app/a.kt is expected at HEAD and at WORKTREE.
            assertEquals(mapOf("app/a.kt" to "app a\n"), reads.texts("HEAD", ".KT"))
            assertEquals(mapOf("app/a.kt" to "app a\n"), reads.texts("WORKTREE", ".kt"))
            assertEquals(emptyMap(), reads.texts("nope", ".kt"))
        }
        // GitInfoReader, opened through a RepositoryRegistry, is held to the same expectations. In
        // addition, findSha returns WORKTREE unchanged, and an unknown revision gives null.
        RepositoryRegistry().use { registry ->
            GitInfoReader(registry, { ws }, { listOf("app/a.kt", "b/y.kt") }).use { reader ->
                assertEquals(heads["app"], reader.readInfo().head)
                assertEquals(heads["b"], reader.blame("b/y.kt").commits.single().sha)
                assertEquals("b y\n", reader.readFile("HEAD", "b/y.kt"))
                assertEquals(listOf(null, null, null), listOf(reader.readFile("HEAD", "b/missing.kt"), reader.readFile("HEAD", "c/z.kt"), reader.readFile("nope", "b/y.kt")))
                assertEquals(com.altatix.git.blame.GitLineBlame.NONE, reader.blame("c/z.kt"))
                assertEquals(mapOf("b/y.kt" to "b y\n"), reader.findBySuffix("only-b", ".kt"))
                assertEquals("WORKTREE", reader.findSha("WORKTREE"))
                assertEquals(mapOf("app/a.kt" to "app a\n"), reader.findBySuffix("HEAD", ".KT"))
                assertEquals(mapOf("app/a.kt" to "app a\n"), reader.findBySuffix("WORKTREE", ".kt"))
                assertEquals(heads["app"], reader.findSha("HEAD"))
                assertEquals(null, reader.findSha("nope"))
            }
        }
    }

    @Test
    fun `with no root every read degrades to none or empty`() = runBlocking {
        // With no root, every read gives NONE, null or an empty map instead of failing.
        GitReads({ null }, { listOf("a.kt") }).use {
            assertEquals(listOf(GitInfo.NONE, GitLineBlame.NONE, null, emptyMap<String, String>()),
                listOf(it.info(), it.blame("a.kt"), it.file("HEAD", "a.kt"), it.texts("HEAD", ".kt")))
        }
        GitInfoReader(RepositoryRegistry(), { null }, { listOf("a.kt") }).use {
            assertEquals(listOf(GitInfo.NONE, com.altatix.git.blame.GitLineBlame.NONE, null, emptyMap<String, String>(), null),
                listOf(it.readInfo(), it.blame("a.kt"), it.readFile("HEAD", "a.kt"), it.findBySuffix("HEAD", ".kt"), it.findSha("HEAD")))
        }
    }
}
