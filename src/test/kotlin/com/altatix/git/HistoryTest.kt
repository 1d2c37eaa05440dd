/*
 * Tests the commit history a folder's repository yields and the value operations on it; where both
 * are used, GitRepository.find and GitRepo.openRepository must return equal histories. Walks list
 * commits newest first, with committer and author times in milliseconds and per-file line counts
 * and statuses. Commits carry first-parent mainline flags, rename chains resolved to each file's
 * current name, and paths relative to the folder asked for. from, merged and under then narrow,
 * combine and re-root a history without walking again.
 */
package com.altatix.git

import app.git.GitRepo
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.eclipse.jgit.api.MergeCommand
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryTest {
    @TempDir lateinit var tmp: Path

    /** The history of [folder] through both facades, checked to agree. */
    private fun both(folder: Path): GitHistory {
        val one = assertNotNull(GitRepository.find(folder)).use { it.history() }
        val two = assertNotNull(GitRepo.openRepository(folder)).use { it.history(null, null) }
        assertEquals(one, two)
        return one
    }

    @Test
    fun `history carries author, times, offset, footer, body, parents and counted files`() {
        TestRepo(tmp).use { repo ->
            val first = repo.commit("first", "a.txt" to "1\n2\n3\n", "b.bin" to "\u0000a")
            repo.write("a.txt", "1\nX\n3\n4\n").write("b.bin", "\u0000b")
            repo.git.add().addFilepattern(".").call()
            val bob = PersonIdent("Bob", "bob@example.com", Instant.ofEpochSecond(1_600_000_000), ZoneOffset.ofHours(2))
            val who = PersonIdent("Cy", "cy@example.com", Instant.ofEpochSecond(1_700_000_100), ZoneOffset.UTC)
            val message = "Change a\n\nline one\nline two\n\nSigned-off-by: Bob <bob@example.com>\nGenerated with a tool\nnot a trailer\n"
            val second = repo.git.commit().setMessage(message).setAuthor(bob).setCommitter(who).call()
            val history = both(tmp)
            assertEquals("main", history.branch)
            assertEquals(second.name, history.head)
            assertEquals(listOf(second.name, first.name), history.commits.map { it.sha })
            val c = history.commits[0]
            assertEquals(listOf("Bob", "bob@example.com", "Change a"), listOf(c.author, c.email, c.subject))
            // time is the committer's time and authored is the author's, both in milliseconds.
            assertEquals(1_700_000_100_000L, c.time)
            assertEquals(1_600_000_000_000L, c.authored)
            // The author's zone, two hours ahead, in minutes.
            assertEquals(120, c.offsetMinutes)
            assertEquals(listOf("Signed-off-by: Bob <bob@example.com>", "Generated with a tool"), c.footer)
            assertEquals(5, c.bodyLines)
            assertEquals(listOf(first.name), c.parents)
            // a.txt goes from 1, 2, 3 to 1, X, 3, 4: X and 4 are added and 2 is removed, so the
            // counts are 2 and 1.
            assertEquals(
                listOf(GitFileChange("a.txt", null, "modified", 2, 1), GitFileChange("b.bin", null, "modified", 0, 0, true)),
                c.files,
            )
            // The root commit lists both files as added.
            assertEquals(listOf("added", "added"), history.commits[1].files.map { it.status })
        }
    }

    @Test
    fun `mainline follows first parents, merges are not diffed, since cuts the walk`() {
        TestRepo(tmp).use { repo ->
            val m1 = repo.commit("m1", "a.txt" to "a\n")
            repo.git.checkout().setCreateBranch(true).setName("side").call()
            val s1 = repo.commit("s1", "s.txt" to "s\n")
            repo.git.checkout().setName("main").call()
            val m2 = repo.commit("m2", "a.txt" to "b\n")
            val merge = repo.git.merge().include(s1).setFastForward(MergeCommand.FastForwardMode.NO_FF).setMessage("merge").call().newHead
            val history = assertNotNull(GitRepository.find(tmp)).use { it.history() }
            // Following first parents from the merge reaches m2 and m1, never s1.
            assertEquals(setOf(merge.name, m2.name, m1.name), history.commits.filter { it.mainline }.map { it.sha }.toSet())
            val last = history.commits.first { it.sha == merge.name }
            // A merge commit carries no file changes.
            assertTrue(last.merge && last.files.isEmpty())
            // since is in milliseconds, so the commit time in seconds is scaled; the window starts
            // at m2 and m1 is cut off.
            val recent = assertNotNull(GitRepository.find(tmp)).use { it.history(since = m2.commitTime * 1000L) }
            assertEquals(m2.commitTime * 1000L, recent.since)
            assertTrue(recent.commits.none { it.sha == m1.name })
        }
    }

    @Test
    fun `renames are followed to each file's newest name`() {
        TestRepo(tmp).use { repo ->
            val text = (1..20).joinToString("\n") { "line $it" }
            repo.commit("add", "a.txt" to text)
            java.nio.file.Files.move(tmp.resolve("a.txt"), tmp.resolve("b.txt"))
            repo.commit("a to b")
            repo.commit("edit b", "b.txt" to "$text\nmore")
            java.nio.file.Files.move(tmp.resolve("b.txt"), tmp.resolve("c.txt"))
            repo.commit("b to c")
            repo.commit("new a", "a.txt" to "other\n")
            val files = assertNotNull(GitRepository.find(tmp)).use { it.history() }.commits.associate { it.subject to it.files.single() }
            // The later a.txt is a new file, unrelated to the one renamed away, so its name now is
            // still a.txt.
            assertEquals("a.txt", files.getValue("new a").pathNow)
            // The rename to c.txt needs no pathNow, since its path is already the newest.
            assertEquals(GitFileChange("c.txt", "b.txt", "renamed", 0, 0), files.getValue("b to c"))
            assertEquals("c.txt", files.getValue("edit b").pathNow)
            // The first rename is reported with its own old and new names and with c.txt as where
            // the file lives now.
            assertEquals(GitFileChange("b.txt", "a.txt", "renamed", 0, 0, pathNow = "c.txt"), files.getValue("a to b"))
            assertEquals("c.txt", files.getValue("add").pathNow)
        }
    }

    @Test
    fun `a folder inside a repository sees only its own files`() {
        TestRepo(tmp).use { repo ->
            repo.commit("top", "top.txt" to "t\n")
            val inside = repo.commit("inside", "sub/x.txt" to "x\n", "top.txt" to "u\n")
            repo.commit("top again", "top.txt" to "v\n")
            // Only the commit touching sub is listed, and its path is relative to sub.
            val history = both(tmp.resolve("sub"))
            assertEquals(listOf(inside.name), history.commits.map { it.sha })
            assertEquals(listOf("x.txt"), history.commits.single().files.map { it.path })
        }
    }

    /**
     * A commit named [sha] at [time] that adds each listed path with one line.
     */
    private fun commit(sha: String, time: Long, vararg paths: String) =
        GitCommit(sha, "Ann", "ann@example.com", time, sha, emptyList(), true, paths.map { GitFileChange(it, null, "added", 1, 0) })

    @Test
    fun `from narrows the commits and the window`() {
        val history = GitHistory("main", "h", 100L, listOf(commit("b", 300), commit("a", 150)))
        // Keeps only commits at or after 200, so b at 300 stays and a at 150 goes, and the window
        // starts at 200.
        val narrowed = history.from(200L)
        assertEquals(listOf("b"), narrowed.commits.map { it.sha })
        assertEquals(200L, narrowed.since)
        assertFalse(narrowed.covers(150L))
        // The same window returns the same instance; a wider one, 50 or all time as null, cannot
        // be cut from a reading that starts at 100, so it throws.
        assertSame(history, history.from(100L))
        assertFailsWith<IllegalArgumentException> { history.from(50L) }
        assertFailsWith<IllegalArgumentException> { history.from(null) }
    }

    @Test
    fun `merged joins heads, takes the widest window and sorts commits newest first`() {
        val a = GitHistory("main", "h1", 100L, listOf(commit("a", 150)))
        val b = GitHistory("dev", null, 50L, listOf(commit("b", 300)))
        val c = GitHistory("x", "h3", 70L, listOf(commit("c", 200)))
        // The branches differ, so there is none; heads h1 and h3 are joined with ++, skipping b's
        // null; since takes the earliest, 50; commits sort newest first.
        assertEquals(GitHistory(null, "h1++h3", 50L, listOf(commit("b", 300), commit("c", 200), commit("a", 150))), GitHistory.merged(listOf(a, b, c)))
        // A history with no since, meaning all time, makes the merge all time too.
        assertEquals(null, GitHistory.merged(listOf(a, b.copy(since = null))).since)
        // With every head null the joined head is null.
        assertEquals(null, GitHistory.merged(listOf(b, b)).head)
        assertSame(a, GitHistory.merged(listOf(a)))
    }

    @Test
    fun `under prefixes every path once`() {
        val renamed = GitFileChange("b.txt", "a.txt", "renamed", 0, 0, pathNow = "c.txt")
        val history = GitHistory("main", "h", null, listOf(commit("a", 1).copy(files = listOf(renamed))))
        val expected = GitFileChange("src/b.txt", "src/a.txt", "renamed", 0, 0, pathNow = "src/c.txt")
        // Path, old path and current name each get the prefix once.
        assertEquals(listOf(expected), history.under("src/").commits.single().files)
        // A prefix without the trailing slash gives the same result.
        assertEquals(history.under("src"), history.under("src/"))
        assertSame(history, history.under(""))
    }
}
