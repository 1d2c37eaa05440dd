/*
 * Tests that GitRepository.find reports the newest commit as HEAD along with the current branch.
 * It also tests that a blame saved through DiskBlameStore can be read back by a second store over
 * a new DiskCache on the same folder.
 */
package com.altatix.git

import com.altatix.cache.DiskCache
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FindAndDiskBlameStoreTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `find resolves HEAD and names the branch`() {
        TestRepo(tmp.resolve("repo")).use { repo ->
            repo.commit("first", "a.txt" to "one\n")
            val second = repo.commit("second", "a.txt" to "two\n")
            val git = assertNotNull(GitRepository.find(repo.dir))
            git.use {
                assertEquals(second.name, it.head()?.sha)
                assertEquals("main", it.branch())
            }
        }
    }

    @Test
    fun `a blame kept by DiskBlameStore is read back through a new DiskCache`() {
        val blame = GitFileBlame("c0ffee", listOf(GitBlame("c0ffee", "Ann", 1000L, "subject", "body", emptyList())), intArrayOf(0, 0))
        // Each store gets its own DiskCache, so the read can only come from what was written to
        // disk.
        DiskBlameStore(DiskBlameStore.space(DiskCache(tmp))).save(tmp, "a.txt", "b10b", blame)
        val read = assertNotNull(DiskBlameStore(DiskBlameStore.space(DiskCache(tmp))).load(tmp, "a.txt", "b10b"))
        assertEquals("c0ffee", read.head)
        assertEquals(blame.commits, read.commits)
        // Compared as lists, since IntArray equality is by reference.
        assertEquals(blame.lines.toList(), read.lines.toList())
    }
}
