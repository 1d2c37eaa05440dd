/*
 * Opens a repository with two commits through RepositoryRegistry. It checks that the opened repo
 * reports the second commit's id as head and main as branch, then closes the repo, the registry
 * and the test repository in turn.
 */
package app.git

import com.altatix.git.TestRepo
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RepositoryRegistryTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `RepositoryRegistry opens a GitRepo at the last commit of the checked-out branch`() {
        TestRepo(tmp).use { repo ->
            repo.commit("first", "a.txt" to "one\n")
            val last = repo.commit("second", "a.txt" to "two\n")
            RepositoryRegistry().use { registry ->
                val git = assertNotNull(registry.openRepository(tmp))
                git.use {
                    assertEquals(last.name, it.head?.sha)
                    assertEquals("main", it.branch)
                }
            }
        }
    }
}
