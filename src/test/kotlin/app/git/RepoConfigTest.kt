/*
 * Tests repository creation and git config reading through JGit. withUserConfig swaps the JGit
 * SystemReader for one whose user config comes from a temporary file. It restores the previous
 * reader in a finally block, so one test's default branch setting cannot reach another test.
 */
package app.git

import com.altatix.git.TestRepo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.util.FS
import org.eclipse.jgit.util.SystemReader
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** RepoInitializer and GitConfigReader. */
class RepoConfigTest {
    @TempDir lateinit var tmp: Path

    private fun <T> withUserConfig(text: String, block: () -> T): T {
        val file = Files.writeString(Files.createTempFile(tmp, "gitconfig", ""), text).toFile()
        val old = SystemReader.getInstance()
        // The delegate keeps everything the old reader does except where the user config is read
        // from.
        SystemReader.setInstance(object : SystemReader.Delegate(old) {
            override fun openUserConfig(parent: Config?, fs: FS) = FileBasedConfig(null, file, fs)
        })
        return try { block() } finally { SystemReader.setInstance(old) }
    }

    private fun branchOf(dir: Path) = Git.open(dir.toFile()).use { it.repository.branch }

    @Test
    fun `initRepo creates a repository on the configured default branch, else main, and refuses inside one`() {
        val plain = Files.createDirectories(tmp.resolve("plain"))
        val trunk = Files.createDirectories(tmp.resolve("trunk"))
        // An empty user config falls back to main; one setting init.defaultBranch to trunk gives
        // trunk.
        assertTrue(withUserConfig("") { RepoInitializer.initRepo(plain) })
        assertTrue(withUserConfig("[init]\n\tdefaultBranch = trunk\n") { RepoInitializer.initRepo(trunk) })
        assertEquals("main", branchOf(plain))
        assertEquals("trunk", branchOf(trunk))
        val inner = Files.createDirectories(plain.resolve("src"))
        // inner lies inside the repository just created at plain, so initRepo refuses and no .git
        // is written there.
        assertFalse(RepoInitializer.initRepo(inner))
        assertFalse(Files.exists(inner.resolve(".git")))
    }

    @Test
    fun `remote URLs normalize to host and path, and relative ones resolve against the origin`() {
        // Host names are lower-cased while the path keeps its case. An scp-style address, a
        // trailing .git and a trailing slash are all normalized away, and a local path stays a
        // path.
        assertEquals("github.com/Org/Repo", GitConfigReader.normalizeRepoUrl("git@GitHub.com:Org/Repo.git"))
        assertEquals("github.com/org/repo", GitConfigReader.normalizeRepoUrl("https://github.com/org/repo.git/"))
        assertEquals("/srv/git/tool", GitConfigReader.normalizeRepoUrl("/srv/git/tool.git"))
        val origin = "https://Example.com/org/repo.git"
        // Relative URLs resolve against the origin's path: ../lib replaces its last segment and
        // ./sub appends to it. An absolute URL is only normalized, and with no origin there is
        // nothing to resolve against.
        assertEquals("example.com/org/lib", GitConfigReader.resolveRelativeUrl("../lib", origin))
        assertEquals("example.com/org/repo/sub", GitConfigReader.resolveRelativeUrl("./sub", origin))
        assertEquals("github.com/x/y", GitConfigReader.resolveRelativeUrl("https://github.com/x/y.git", origin))
        assertNull(GitConfigReader.resolveRelativeUrl("../lib", null))
    }

    @Test
    fun `the origin URL and the submodules of a worktree are read`() {
        TestRepo(tmp).use { repo ->
            repo.git.repository.config.apply { setString("remote", "origin", "url", "git@example.com:org/repo.git") }.save()
            // Submodule y has no url, so only x is read, and the trailing slash of its path is
            // dropped.
            repo.write(".gitmodules", "[submodule \"x\"]\n\tpath = libs/x/\n\turl = ../x.git\n[submodule \"y\"]\n\tpath = libs/y\n")
        }
        // readOriginUrl takes the git directory and readSubmodules the worktree; a folder with no
        // config gives null.
        val origin = GitConfigReader.readOriginUrl(tmp.resolve(".git"))
        assertEquals("git@example.com:org/repo.git", origin)
        val submodules = GitConfigReader.readSubmodules(tmp)
        assertEquals(mapOf("libs/x" to "../x.git"), submodules)
        assertEquals("example.com/org/x", GitConfigReader.resolveRelativeUrl(submodules.getValue("libs/x"), origin))
        assertNull(GitConfigReader.readOriginUrl(tmp.resolve("missing")))
    }
}
