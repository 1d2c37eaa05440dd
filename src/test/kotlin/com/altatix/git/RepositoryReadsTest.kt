/*
 * Runs each repository read through GitRepository and GitRepo on histories built with TestRepo and
 * asserts that both give the expected value. `both` opens the folder with each facade and closes
 * them after the block, `eq` checks any number of results against one expectation, and `sample`
 * builds the two-commit history most tests start from.
 */
package com.altatix.git

import app.git.GitRepo
import app.git.RepositoryRegistry
import app.git.WorkingCopyStatusCache
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeCommand
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.revwalk.RevCommit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The repository reads through GitRepository and GitRepo alike. */
class RepositoryReadsTest {
    @TempDir lateinit var tmp: Path

    /**
     * Every repository made by repo() is kept here so its JGit handle is closed after the test,
     * pass or fail.
     */
    private val opened = mutableListOf<TestRepo>()

    @AfterEach fun close() = opened.forEach { it.close() }

    private fun repo() = TestRepo(tmp.resolve("repo")).also(opened::add)

    /**
     * Every actual value is compared with the same expected one; with none given, nothing is
     * checked.
     */
    private fun <T> eq(expected: T, vararg actual: T) = actual.forEach { assertEquals(expected, it) }

    /**
     * The !! makes the test fail on a folder that either facade cannot open; the inner handle
     * closes before the outer one.
     */
    private fun both(dir: Path, block: (GitRepository, GitRepo) -> Unit) =
        GitRepository.find(dir)!!.use { a -> GitRepo.openRepository(dir)!!.use { b -> block(a, b) } }

    private fun ref(r: TestRepo, name: String, id: ObjectId) =
        r.git.repository.updateRef(name).apply { setNewObjectId(id) }.forceUpdate()

    /** main: a root commit, then one that edits, renames, deletes and adds; `*.log` is ignored. */
    private fun sample(r: TestRepo, between: () -> Unit = {}): Pair<RevCommit, RevCommit> {
        val c1 = r.commit("first", "a.txt" to "one\ntwo\nthree\n", "old.txt" to OLD, "gone.txt" to "bye\n",
            "lib/x.kt" to "x\n", ".gitignore" to "*.log\n")
        // The files are deleted on disk only; the next commit's update-mode add stages these
        // removals.
        listOf("old.txt", "gone.txt").forEach { Files.delete(r.dir.resolve(it)) }
        // between runs before the second commit, so whatever it leaves on disk goes into that
        // commit.
        between()
        return c1 to r.commit("second", "a.txt" to "one\n2\nthree\n", "new.txt" to OLD, "b.txt" to "b\n")
    }

    /** Marks [path] skip-worktree: the index is rewritten as version 3, as `git update-index` would. */
    private fun skipWorktree(r: TestRepo, path: String) {
        val file = r.dir.resolve(".git/index")
        val b = Files.readAllBytes(file)
        val out = ByteArrayOutputStream().apply { write(b, 0, 12) }
        var p = 12
        // Makes one pass per index entry, using the entry count stored big-endian at header offset
        // 8.
        repeat(ByteBuffer.wrap(b).getInt(8)) {
            // An entry is 62 fixed bytes followed by its path, whose length is the low 12 bits of
            // the flags at offset 60.
            val n = 62 + (ByteBuffer.wrap(b).getShort(p + 60).toInt() and 0xfff)
            val hit = String(b, p + 62, n - 62) == path
            // The extended bit is set in b before the fixed part is copied, so the copy carries
            // it.
            if (hit) b[p + 60] = (b[p + 60].toInt() or 0x40).toByte()
            out.write(b, p, 62)
            // The added second flags word holds the skip-worktree bit, which needs index version
            // 3; the version is set below.
            if (hit) out.write(byteArrayOf(0x40, 0))
            out.write(b, p + 62, n - 62)
            // Padding brings the entry, extra word included, to a multiple of 8 with at least one
            // NUL. For b.txt that is 62 + 5 = 67 bytes and 5 NULs, or 69 bytes and 3 NULs with the
            // word, which is 72 either way.
            out.write(ByteArray(8 - (n + if (hit) 2 else 0) % 8))
            p += n + 8 - n % 8
        }
        out.write(b, p, b.size - 20 - p)
        // Byte 7 is the low byte of the version field, and a fresh SHA-1 over the new body closes
        // the file.
        val body = out.toByteArray().also { it[7] = 3 }
        Files.write(file, body + MessageDigest.getInstance("SHA-1").digest(body))
    }

    @Test
    fun `open a folder or a nested dir`() {
        val r = repo()
        sample(r)
        Git.init().setBare(true).setDirectory(tmp.resolve("bare").toFile()).call().close()
        val inner = setOf("repo/a.txt", "repo/b.txt", "repo/new.txt", "repo/lib/x.kt", "repo/.gitignore")
        fun paths(git: AutoCloseable?) = git!!.use { (it as? GitRepository)?.tracked() ?: (it as GitRepo).stagedPaths }
        RepositoryRegistry().use { registry ->
            for (open in listOf<(Path, String) -> AutoCloseable?>(GitRepository::find, GitRepository::shared,
                GitRepo::openRepository, registry::openRepository)) {
                // Opened from lib, paths are relative to lib and only x.kt shows. Opened from tmp
                // with repo, the paths carry the repo/ prefix and list c2's files.
                assertEquals(setOf("x.kt"), paths(open(r.dir.resolve("lib"), "")))
                assertEquals(inner, paths(open(tmp, "repo")))
                for ((folder, dir) in listOf(tmp.resolve("bare") to "", tmp.resolve("nope") to "", tmp to "repo/../repo", r.dir to "lib")) {
                    // A bare repository, a missing folder, a second path with .. and one naming
                    // lib inside the repository all give null.
                    assertNull(open(folder, dir), "$folder $dir")
                }
            }
        }
    }

    @Test
    fun `repository facts`() {
        val r = repo()
        val (c1, c2) = sample(r)
        r.git.checkout().setCreateBranch(true).setName("feature").call()
        val c3 = r.commit("feature work", "lib/x.kt" to "x\ny\n")
        r.git.checkout().setName("main").call()
        ref(r, "refs/remotes/origin/main", c1)
        ref(r, "refs/remotes/origin/topic", c2)
        r.git.tag().setName("v1").setObjectId(c1).setAnnotated(true).setMessage("one").call()
        // Blank or padded config values are trimmed: the blank email with no name yields no user,
        // and the URL reads back as u:x.
        with(r.git.repository.config) { setString("user", null, "email", " "); setString("remote", "origin", "url", " u:x "); save() }
        r.write("build.log", "ignored\n")
        both(r.dir) { a, b ->
            eq("main", a.branch(), b.branch)
            eq(GitRevision("HEAD", c2.name, "HEAD"), a.head(), b.head)
            eq(listOf("feature", "main", "origin/topic"), a.branches(), b.listBranches())
            eq("main", a.defaultBranch(), b.defaultBranch)
            eq("origin/main", a.mainLine(), b.remoteDefaultBranch)
            eq(null, a.user(), b.user)
            eq("u:x", a.remoteUrl(), b.getRemoteUrl())
            eq(GitRevision("v1", c1.name, "v1"), a.resolve("v1"), b.revisionOf("v1"))
            val short = c1.name.take(6)
            // A six-character prefix keeps the input as name, resolves to the full id and is
            // labelled with its first eight characters.
            eq(GitRevision(short, c1.name, c1.name.take(8)), a.resolve(short), b.revisionOf(short))
            eq(GitRevision("WORKTREE", null, "Working tree"), a.resolve("WORKTREE"), b.revisionOf("WORKTREE"))
            eq(null, a.resolve(" "), b.revisionOf(" "), a.resolve("nope"), b.revisionOf("nope"))
            eq(false, a.dirty(), !b.isClean)
            val token = a.state().also { eq(it, a.state(), b.stateHash) }
            ref(r, "refs/heads/moved", c1)
            // Moving only a ref, with no file changed, still changes the state token; staging a
            // file below changes it again.
            val moved = a.state().also { assertNotEquals(token, it) }
            r.write("n.txt", "n\n").git.add().addFilepattern("n.txt").call()
            assertNotEquals(moved, b.stateHash)
            eq(true, a.dirty(), !b.isClean)
        }
        r.git.repository.updateRef("refs/remotes/origin/HEAD").link("refs/remotes/origin/topic")
        with(r.git.repository.config) { setString("user", null, "email", "ann@x"); setString("user", null, "name", "Ann"); save() }
        (0 until 41).forEach { ref(r, "refs/heads/b$it", c1) }
        both(r.dir) { a, b ->
            eq("origin/topic", a.defaultBranch(), b.defaultBranch)
            eq(GitUser("Ann", "ann@x"), a.user(), b.user)
            // main and feature lead the list, and remotes come as topic before main. The annotated
            // v1 reports c1's commit id rather than the tag object's, and two commit entries
            // follow.
            for (refs in listOf(a.refs(2), b.listRefs(2))) {
                assertEquals(listOf("main", "feature"), refs.take(2).map { it.name })
                assertEquals(40, refs.count { it.kind == "branch" })
                assertEquals(listOf("origin/topic", "origin/main"), refs.filter { it.kind == "remote" }.map { it.name })
                assertEquals(c1.name, refs.single { it.kind == "tag" }.sha)
                assertEquals(listOf(c2.name, c1.name), refs.filter { it.kind == "commit" }.map { it.sha })
            }
        }
        r.git.checkout().setName(c3.name).call()
        both(r.dir) { a, b -> eq(null, a.branch(), b.branch) }
    }

    @Test
    fun `suggested range`() {
        val r = repo()
        val cache = WorkingCopyStatusCache(CoroutineScope(Job()), { System.nanoTime() })
        fun check(expected: GitRange?) =
            both(r.dir) { a, b -> eq(expected, a.suggestedRange(), b.workingRange(), b.rangeOf(cache)) }
        val c1 = r.commit("first", "a.txt" to "one\n", "lib/x.kt" to "x\n")
        check(null)
        r.commit("second", "a.txt" to "two\n")
        check(GitRange("HEAD~1", "HEAD", "The last commit"))
        r.git.checkout().setCreateBranch(true).setName("feature").setStartPoint(c1).call()
        r.commit("f1", "f.txt" to "1\n")
        r.commit("f2", "f.txt" to "2\n")
        // On a branch with commits since leaving main, the base is the fork point c1, given by its
        // first eight characters; an uncommitted edit then takes precedence.
        check(GitRange(c1.name.take(8), "HEAD", "feature since it left main"))
        r.write("a.txt", "dirty\n")
        check(GitRange("HEAD", "WORKTREE", "Uncommitted changes"))
        // In GitRepo an edit outside the folder leaves the folder clean.
        GitRepo.openRepository(r.dir.resolve("lib"))!!.use { eq(c1.name.take(8), it.rangeOf(cache)?.base, it.workingRange()?.base) }
    }

    @Test
    fun `changed files`() {
        val r = repo()
        // The nested repository with its own commit is added to the outer index as a gitlink by
        // the second commit.
        val (c1, c2) = sample(r) { TestRepo(r.dir.resolve("sub")).use { it.commit("inner", "s.txt" to "s\n") } }
        assertEquals(FileMode.GITLINK, r.git.repository.readDirCache().getEntry("sub").fileMode)
        r.write("a.txt", "edited\n").write("c.txt", "new\n").write("build.log", "ignored\n")
        Files.delete(r.dir.resolve("b.txt"))
        both(r.dir) { a, b ->
            val (one, two, wt) = listOf(c1.name, c2.name, "WORKTREE").map { a.resolve(it)!! }
            // Changes are sorted by path. The rename names old.txt as its source, and the gitlink
            // sub added in c2 is not listed.
            eq(listOf(GitChange("a.txt", null, "modified"), GitChange("b.txt", null, "added"), GitChange("gone.txt", null, "deleted"),
                GitChange("new.txt", "old.txt", "renamed")),
                a.changes(one, two), b.diffRevisions(one, two))
            eq(listOf(GitChange("a.txt", null, "modified"), GitChange("b.txt", null, "deleted"), GitChange("c.txt", null, "added")),
                a.changes(two, wt), b.diffRevisions(two, wt))
            // The working tree may only be the newer side; used as the older one, both facades
            // throw.
            assertFailsWith<IllegalArgumentException> { a.changes(wt, two) }
            assertFailsWith<IllegalArgumentException> { b.diffRevisions(wt, two) }
        }
    }

    @Test
    fun `read files`() {
        val r = repo()
        val c1 = sample(r).first
        // bin.dat holds a NUL byte and big.txt has 1,500,001 characters, so neither reads as text
        // below.
        r.commit("more", "bin.dat" to "a\u0000b", "big.txt" to "x".repeat(1_500_001))
        r.write("a.txt", "edited\n")
        Files.writeString(tmp.resolve("outside.txt"), "out\n")
        skipWorktree(r, "b.txt")
        both(r.dir) { a, b ->
            val (one, wt) = listOf(c1.name, "WORKTREE").map { a.resolve(it)!! }
            eq("one\ntwo\nthree\n", a.text(one, "a.txt"), b.readFile(one, "a.txt"))
            eq("edited\n", a.text(wt, "a.txt"), b.readFile(wt, "a.txt"))
            // Binary and oversized files, a missing path and one leading out of the repository
            // read as null both at HEAD and in the working tree.
            for (rev in listOf(a.head()!!, wt)) for (path in listOf("bin.dat", "big.txt", "nope.txt", "../outside.txt")) {
                eq(null, a.text(rev, path), b.readFile(rev, path))
            }
            eq(GitFileStamp(7, Files.getLastModifiedTime(r.dir.resolve("a.txt")).toInstant()), a.stamp("a.txt"), b.stampOf("a.txt"))
            eq(null, a.stamp("lib"), b.stampOf("lib"), a.stamp("nope"), b.stampOf("nope"))
            val first = listOf(".gitignore", "a.txt", "gone.txt", "lib/x.kt", "old.txt")
            eq(first, a.paths(one), b.listFiles(one))
            assertFailsWith<IllegalArgumentException> { a.paths(wt) }
            assertFailsWith<IllegalArgumentException> { b.listFiles(wt) }
            // The index holds c2's files plus the third commit's two. a.txt's edit is unstaged, so
            // its index entry keeps HEAD's blob id.
            val index = setOf(".gitignore", "a.txt", "b.txt", "new.txt", "lib/x.kt", "bin.dat", "big.txt")
            eq(index, a.tracked(), b.stagedPaths)
            assertEquals(first.associateWith { r.git.repository.resolve("${c1.name}:$it").name }, b.blobIds(one))
            assertEquals(r.git.repository.resolve("HEAD:a.txt").name to index, b.stagedFiles.let { it["a.txt"]?.id to it.keys })
            // listIndex(false) drops the skip-worktree entry made above, and listIndex(true) keeps
            // it with its flag set.
            assertEquals(index - "b.txt", b.listIndex(false).map { it.path }.toSet())
            assertEquals(listOf("b.txt"), b.listIndex(true).filter { it.skipWorkTree }.map { it.path })
        }
    }

    @Test
    fun `recently changed`() {
        val r = repo()
        r.commit("root", "a.txt" to "a\n", "b.txt" to "b\n", "c.txt" to "c\n")
        r.commit("two", "a.txt" to "a2\n", "b.txt" to "b2\n")
        Files.delete(r.dir.resolve("c.txt"))
        r.commit("three", "b.txt" to "b3\n", "d.txt" to "d\n")
        both(r.dir) { a, b ->
            eq(listOf("b.txt", "d.txt", "a.txt"), a.recentlyChanged(), b.recentPaths(100))
            // The argument counts commits, not paths: 1 still yields both paths of the last
            // commit.
            eq(listOf("b.txt", "d.txt"), a.recentlyChanged(1), b.recentPaths(1))
        }
    }

    @Test
    fun `file and commit logs`() {
        val r = repo()
        val (c1, c2) = sample(r)
        val c3 = r.commit("third", "lib/x.kt" to "y\n")
        both(r.dir) { a, b ->
            eq(listOf(c2.name, c1.name), a.log("a.txt").map { it.sha }, b.blameHistory("a.txt", 5).map { it.sha })
            val log = a.commits("")
            eq(log, b.logFile("", 50))
            assertEquals(listOf(c3.name, c2.name, c1.name), log.map { it.sha })
            // The rename is listed by its new path only, new.txt, next to the deleted gone.txt.
            assertEquals(listOf("a.txt", "b.txt", "gone.txt", "new.txt"), log[1].files)
            assertEquals(listOf(".gitignore", "a.txt", "gone.txt", "lib/x.kt", "old.txt"), log[2].files)
            // With a path, each commit still carries the files it changed against its own parent.
            eq(listOf(log[0], log[2]), a.commits("lib/"), b.logFile("lib/", 50))
            eq(log[1], b.findCommit("HEAD~1"))
            eq(null, b.findCommit("nope"))
        }
    }

    @Test
    fun `show one file of a commit`() {
        val r = repo()
        val (c1, c2) = sample(r)
        val c3 = r.commit("big", "big.txt" to "x\n".repeat(800_000))
        both(r.dir) { a, b ->
            for (show in listOf(a.show(c2.name, "a.txt"), b.show("a.txt", c2.name))) {
                assertEquals(c2.name, show!!.sha)
                // The diff is against the parent and covers only the file asked for, so the
                // renamed new.txt is absent.
                assertTrue("-two\n+2\n" in show.diff!! && "new.txt" !in show.diff, show.diff)
            }
            for (show in listOf(a.show(c1.name, "a.txt"), b.show("a.txt", c1.name))) {
                assertTrue("new file mode" in show!!.diff!! && "+one\n" in show.diff, show.diff)
            }
            for (show in listOf(a.show(c3.name, "big.txt"), b.show("big.txt", c3.name))) {
                assertEquals(null to true, show!!.diff to show.tooLarge)
            }
        }
    }

    @Test
    fun `who wrote the removed lines`() {
        val r = repo()
        val c1 = r.commit("one", "f.txt" to "a\nb\nc\n", "g.txt" to "g\n")
        val c2 = r.commit("two", "f.txt" to "a\nb\nc\nd\ne\n")
        val c3 = r.commit("three", "f.txt" to "a\ne\n", "g.txt" to "h\n")
        r.git.checkout().setCreateBranch(true).setName("side").setStartPoint(c2).call()
        val side = r.commit("side", "s.txt" to "s\n")
        r.git.checkout().setName("main").call()
        val merge = r.git.merge().include(side).setFastForward(MergeCommand.FastForwardMode.NO_FF).call().newHead
        both(r.dir) { a, b ->
            eq(listOf(GitRemoval("f.txt", c1.name, 2), GitRemoval("f.txt", c2.name, 1), GitRemoval("g.txt", c1.name, 1)),
                a.removals(c3.name)?.sortedBy { it.path }, b.removals(c3.name)?.sortedBy { it.path })
            // With a second argument of 1, the answer is null rather than a shortened list.
            eq(null, a.removals(c3.name, 1), b.removals(c3.name, 1))
            // The root commit and the merge commit both give an empty list, not null.
            eq(emptyList(), a.removals(c1.name), b.removals(c1.name), a.removals(merge.name), b.removals(merge.name))
        }
    }

    @Test
    fun `line edits`() {
        val expected = listOf(LineEdit(2, 1, 2, 2), LineEdit(4, 0, 5, 1))
        eq(expected, GitRepository.edits("a\nb\nc\n", "a\nx\ny\nc\nd\n"), GitRepo.diffLines("a\nb\nc\n", "a\nx\ny\nc\nd\n"))
    }
}

/**
 * Both old.txt and new.txt hold this text, so the identical content lets the second commit's
 * change pair them as a rename.
 */
private const val OLD = "alpha\nbeta\ngamma\ndelta\nepsilon\n"
