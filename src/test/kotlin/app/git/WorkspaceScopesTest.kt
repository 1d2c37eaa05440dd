/*
 * Tests the two facades over a folder's repository scopes, GitScopes and WorkspaceCache, which
 * must give the same answers. The answers cover the repositories listed below a folder and the
 * current scope: "*" for all, "" for a folder that is itself a repository, "@active" for recent
 * ones. They also cover choosing a scope and finding which repository holds a relative path.
 * Choices and listings are kept per folder across calls, so a new repository shows up only after
 * refresh, and a dropped one sends the scope back to "*".
 */
package app.git

import com.altatix.git.GitScopes
import com.altatix.git.TestRepo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The repository scopes of a folder (GitScopes, WorkspaceCache). */
class WorkspaceScopesTest {
    @TempDir lateinit var tmp: Path

    private fun repo(dir: Path) = TestRepo(dir).use { it.commit("init", "f.txt" to "x\n") }

    @Test
    fun `both facades list, choose, scope and look up the repositories of a folder`() {
        val ws = tmp.resolve("ws")
        // node_modules/pkg is a repository but is never listed.
        listOf("app", "lib", "node_modules/pkg").forEach { repo(ws.resolve(it)) }
        val real = ws.toRealPath()
        // Every spelling of the folder shares one cache and one choice.
        val alias = Files.createSymbolicLink(tmp.resolve("alias"), ws)
        val scopes = GitScopes()
        val cache = WorkspaceCache()
        assertEquals(listOf("app", "lib"), scopes.repositories(ws))
        assertEquals(listOf("app", "lib"), cache.listDirs(ws))
        assertEquals("*", scopes.scope(ws)?.id)
        assertEquals("*", cache.currentScope(ws)?.id)
        // Choosing through the symlink gives a folder under the real path, and the choice then
        // also holds for ws itself below.
        assertEquals(listOf("lib" to real.resolve("lib")), scopes.choose(alias, "lib")?.parts?.map { it.dir to it.folder })
        assertEquals(listOf("lib" to real.resolve("lib")), cache.selectScope(alias, "lib")?.parts?.map { it.dir to it.folder })
        assertFailsWith<IllegalArgumentException> { scopes.choose(ws, "nope") }
        assertFailsWith<IllegalArgumentException> { cache.selectScope(ws, "nope") }
        // With lib chosen, lookup and visibleDirs put it ahead of app.
        assertEquals(listOf("lib", "app"), scopes.lookup(ws))
        assertEquals(listOf("lib", "app"), cache.visibleDirs(ws))
        assertEquals("*", scopes.choose(ws, null)?.id)
        assertEquals("*", cache.selectScope(ws, null)?.id)
        // A folder that is one repository is in scope by itself, as "".
        assertEquals("", scopes.scope(ws.resolve("app"))?.id)
        assertEquals("", cache.currentScope(ws.resolve("app"))?.id)
        assertEquals("lib", scopes.holding(ws, "lib/src/a.kt"))
        assertEquals("lib", cache.lookupPrefix(ws, "lib/src/a.kt"))
        assertNull(scopes.holding(ws, "docs/a.md"))
        // The deepest listed prefix wins: a/b over a for a/b/c.
        assertEquals("a/b", cache.lookupIn(listOf("a", "a/b"), "a/b/c"))
        assertNull(cache.lookupIn(listOf("a"), "b/c"))
    }

    @Test
    fun `GitScopes lists the folder's own and nested repositories, holds by the deepest, and refreshes`() {
        repo(tmp)
        repo(tmp.resolve("lib"))
        repo(tmp.resolve("lib/inner"))
        // .cache/x is not listed, while the folder's own repository comes first as "".
        repo(tmp.resolve(".cache/x"))
        val scopes = GitScopes()
        assertEquals(listOf("", "lib", "lib/inner"), scopes.repositories(tmp))
        assertEquals("lib/inner", scopes.holding(tmp, "lib/inner/a.kt"))
        assertEquals("lib", scopes.holding(tmp, "lib"))
        // library/a.kt falls to the root "": lib only holds paths under lib as a whole segment.
        assertEquals("", scopes.holding(tmp, "library/a.kt"))
        repo(tmp.resolve("new"))
        // The listing is kept, so new cannot be chosen until refresh.
        assertFailsWith<IllegalArgumentException> { scopes.choose(tmp, "new") }
        assertEquals(listOf("", "lib", "lib/inner", "new"), scopes.refresh(tmp))
        assertEquals("new", scopes.choose(tmp, "new")?.id)
        // A choice no longer listed is ignored.
        tmp.resolve("new").toFile().deleteRecursively()
        scopes.refresh(tmp)
        assertEquals("*", scopes.scope(tmp)?.id)
    }

    @Test
    fun `WorkspaceCache orders the active scope by pins, paths and timestamps`() {
        listOf("a", "b", "c").forEach { repo(tmp.resolve(it)) }
        val cache = WorkspaceCache(activeThreshold = 2, resultLimit = 1)
        // An hour ahead makes b the most recent repository.
        cache.recordTimestamp(tmp, "b", System.currentTimeMillis() + 3_600_000)
        // With three repositories, a threshold of 2 gives @active while a threshold of 3 gives
        // "*".
        assertEquals("@active", cache.currentScope(tmp)?.id)
        assertEquals("*", WorkspaceCache(activeThreshold = 3).currentScope(tmp)?.id)
        // resultLimit keeps one repository: b by its timestamp, or c when the extra path lies
        // under it.
        assertEquals(listOf("b"), cache.filterRepos(tmp))
        assertEquals(listOf("c"), cache.filterRepos(tmp, extra = listOf("c/src/x.kt")))
        cache.addPinned(tmp, "c")
        cache.addPinned(tmp, "a")
        cache.removePinned(tmp, "a")
        assertEquals(listOf("c"), cache.currentScope(tmp)?.parts?.map { it.dir })
        // Pinned c leads; a, whose pin was removed, still comes before b.
        assertEquals(listOf("c", "a", "b"), cache.visibleDirs(tmp))
    }
}
