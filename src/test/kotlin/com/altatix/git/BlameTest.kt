/*
 * Tests blame through two parallel facades and checks that each gives the same groups of lines per
 * commit. One is GitReads with GitRepository, DiskBlameStore and GitBlames; the other is
 * GitInfoReader with GitRepo, ComStore and BlameLoader. A blame maps every line to an index into
 * its list of commits, and helpers turn either result into sorted "subject: lines" strings so the
 * two can be compared. Blames are kept on disk keyed by worktree, path and blob, reused while
 * every first parent within a step bound kept the blob, and encoded by a versioned, deflated
 * codec.
 */
package com.altatix.git

import app.git.BlameLoader
import app.git.BlameStore
import app.git.CommitBlame
import app.git.GitInfoReader
import app.git.GitRepo
import app.git.RepositoryRegistry
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.lib.Repository
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import app.git.DiskBlameStore as ComStore
import com.altatix.git.blame.GitBlame as ComBlame

class BlameTest {
    @TempDir lateinit var tmp: Path

    @AfterEach
    fun restore() {
        GitRepository.keepBlames(GitBlameStore.NONE)
        GitRepo.registerBlameStore(BlameStore.noop)
    }

    /** Each blamed group as "subject: lines", in one order for both parts. */
    private fun groups(subjects: List<String>, lines: List<List<Int>>) =
        subjects.zip(lines) { s, l -> "$s: $l" }.sorted()

    private fun of(blame: List<GitBlame>?) = blame?.let { b -> groups(b.map { it.subject }, b.map { it.lines }) }

    /**
     * Both overloads take a List, which erases to the same JVM signature, so this one needs its
     * own JVM name.
     */
    @JvmName("ofCom")
    private fun of(blame: List<ComBlame>?) = blame?.let { b -> groups(b.map { it.subject }, b.map { it.lines }) }

    /** The facade's per-line index, as "subject: lines". */
    private fun perLine(subjects: List<String>, lines: List<Int>) =
        groups(subjects, subjects.indices.map { i -> lines.indices.filter { lines[it] == i }.map { it + 1 } })

    /** Blames [path] of [root] through both facades, each as a new program run with its caches on [disk]. */
    private fun bothFacades(path: String, disk: Path? = null, root: Path = tmp) = runBlocking {
        val a = GitReads({ root }, { emptyList() }).use {
            it.registerCaches(CacheRegistry(), disk?.let(::DiskCache))
            it.blame(path)
        }
        val b = GitInfoReader(RepositoryRegistry(), { root }, { emptyList() }).use {
            it.registerCaches(CacheRegistry(), disk?.let(::DiskCache))
            it.blame(path)
        }
        perLine(a.commits.map { it.subject }, a.lines) to perLine(b.commits.map { it.subject }, b.lines)
    }

    /**
     * The blob id of [path] at HEAD, the key the disk stores use.
     */
    private fun blob(repo: TestRepo, path: String) = repo.git.repository.resolve("HEAD:$path").name

    @Test
    fun `lines group by the commit that wrote them, index and disk changes as one uncommitted group`() {
        TestRepo(tmp).use { repo ->
            repo.commit("c1", "a.txt" to "a\nb\nc\nd\n")
            repo.commit("c2", "a.txt" to "a\nb\nC\nd\n")
            repo.write("a.txt", "A\nb\nC\nd\n")
            repo.git.add().addFilepattern("a.txt").call()
            repo.write("a.txt", "A\nb\nnew\nC\nd\n")
            // Working lines A, b, new, C, d: A is staged and new is only on disk, both
            // uncommitted; b and d come from c1 and C from c2.
            val expected = listOf("Not committed yet: [1, 3]", "c1: [2, 5]", "c2: [4]")
            assertEquals(expected to expected, bothFacades("a.txt"))
            // The range 1 to 9 runs past the five lines and is clamped.
            assertEquals(expected, of(GitRepository.find(tmp)!!.use { it.blame("a.txt", 1, 9) }))
            assertEquals(expected, of(GitRepo.openRepository(tmp)!!.use { it.blameRange("a.txt", 1, 9) }))
            // A file only staged has no blame at HEAD: all its lines are not committed yet.
            repo.write("b.txt", "n\nm\n").git.add().addFilepattern("b.txt").call()
            val staged = listOf("Not committed yet: [1, 2]")
            assertEquals(staged, of(GitRepository.find(tmp)!!.use { it.blame("b.txt", 1, 9) }))
            assertEquals(staged, of(GitRepo.openRepository(tmp)!!.use { it.blameRange("b.txt", 1, 9) }))
        }
    }

    @Test
    fun `the range is clamped to the file, an empty file gives an empty list, a path outside gives null`() {
        TestRepo(tmp.resolve("repo")).use { repo ->
            repo.commit("c1", "a.txt" to "a\nb\nc\n", "e.txt" to "")
            repo.commit("c2", "a.txt" to "a\nb\nC\n")
            val cases = listOf(0 to 500, 3 to 2, 2 to 2, 5 to 9)
            val expected = listOf(listOf("c1: [1, 2]", "c2: [3]"), listOf("c2: [3]"), listOf("c1: [2]"), emptyList(), emptyList(), null)
            GitRepository.find(tmp, "repo")!!.use { git ->
                val got = cases.map { (from, to) -> of(git.blame("repo/a.txt", from, to)) }
                assertEquals(expected, got + listOf(of(git.blame("repo/e.txt", 1, 9)), of(git.blame("other/a.txt", 1, 9))))
            }
            GitRepo.openRepository(tmp, "repo")!!.use { git ->
                val got = cases.map { (from, to) -> of(git.blameRange("repo/a.txt", from, to)) }
                assertEquals(expected, got + listOf(of(git.blameRange("repo/e.txt", 1, 9)), of(git.blameRange("other/a.txt", 1, 9))))
            }
        }
    }

    /** The heads of the blames both parts keep on [disk] for [path] at [blob]; with [subject], their subjects are rewritten to it. */
    private fun kept(disk: Path, worktree: Path, path: String, blob: String, subject: String? = null): List<String?> {
        // Both stores are opened on the runs' folder, each through a new DiskCache, so they see
        // only what was written to disk.
        val a = DiskBlameStore(DiskBlameStore.space(DiskCache(disk)))
        val b = ComStore(ComStore.createBlameCache(DiskCache(disk)))
        val keptA = a.load(worktree, path, blob)
        val keptB = b.read(worktree, path, blob)
        // Rewriting the subjects marks the kept blame, so a later run that shows the new subject
        // must have read it instead of walking history.
        if (subject != null) {
            a.save(worktree, path, blob, GitFileBlame(keptA!!.head, keptA.commits.map { it.copy(subject = subject) }, keptA.lines))
            b.write(worktree, path, blob, CommitBlame(keptB!!.commitName, keptB.blames.map { it.copy(subject = subject) }, keptB.lineOwners))
        }
        return listOf(keptA?.head, keptB?.commitName)
    }

    @Test
    fun `a second run on the same cache folder reads the kept blame instead of walking history`() {
        val disk = tmp.resolve("cache")
        TestRepo(tmp.resolve("repo")).use { repo ->
            val c1 = repo.commit("c1", "a.txt" to "x\ny\n")
            val worktree = repo.dir.toRealPath()
            assertEquals(listOf("c1: [1, 2]") to listOf("c1: [1, 2]"), bothFacades("a.txt", disk, repo.dir))
            // Both stores keep the blame stamped with c1, the commit it was made at.
            assertEquals(listOf(c1.name, c1.name), kept(disk, worktree, "a.txt", blob(repo, "a.txt"), "kept"))
            assertEquals(listOf("kept: [1, 2]") to listOf("kept: [1, 2]"), bothFacades("a.txt", disk, repo.dir))
        }
    }

    @Test
    fun `a blame kept at an older commit is reused and re-stamped only while every first parent since kept the blob`() {
        val disk = tmp.resolve("cache")
        TestRepo(tmp.resolve("repo")).use { repo ->
            repo.commit("c1", "a.txt" to "x\ny\n")
            val worktree = repo.dir.toRealPath()
            val blob = blob(repo, "a.txt")
            bothFacades("a.txt", disk, repo.dir)
            kept(disk, worktree, "a.txt", blob, "kept")
            val c2 = repo.commit("c2", "b.txt" to "other\n")
            // c2 touched only b.txt, so the blame kept at c1 is reused, still showing "kept", and
            // is saved again stamped with c2.
            assertEquals(listOf("kept: [1, 2]") to listOf("kept: [1, 2]"), bothFacades("a.txt", disk, repo.dir))
            assertEquals(listOf(c2.name, c2.name), kept(disk, worktree, "a.txt", blob))
            // Changed and changed back: the same blob at HEAD, but not at every commit since.
            repo.commit("c3", "a.txt" to "z\n")
            val c4 = repo.commit("c4", "a.txt" to "x\ny\n")
            // c3 and c4 put the blob back, but c3 changed it, so history is walked again and c4
            // now owns both lines.
            assertEquals(listOf("c4: [1, 2]") to listOf("c4: [1, 2]"), bothFacades("a.txt", disk, repo.dir))
            assertEquals(listOf(c4.name, c4.name), kept(disk, worktree, "a.txt", blob, "kept"))
            // Past the step bound the kept blame is not trusted: two commits back with a bound of one.
            repo.commit("c5", "b.txt" to "5\n")
            repo.commit("c6", "b.txt" to "6\n")
            // c5 and c6 leave a.txt alone, but the blame kept at c4 is two first parents back,
            // over the bound of one, so it is not reused and the walk gives c4 rather than the
            // rewritten "kept".
            val a = GitBlames(DiskBlameStore(DiskBlameStore.space(DiskCache(disk))), maxSteps = 1).working(repo.git.repository, "a.txt")
            val b = BlameLoader(ComStore(ComStore.createBlameCache(DiskCache(disk))), maxDepth = 1).blame(repo.git.repository, "a.txt")
            assertEquals(listOf("c4", "c4"), listOf(a!!.commits.single().subject, b!!.blames.single().subject))
        }
    }

    private fun inflate(bytes: ByteArray) = InflaterInputStream(bytes.inputStream()).readAllBytes()

    private fun deflate(bytes: ByteArray) =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /** The bytes no codec should read: another version's first byte, and the data cut short before and after deflating. */
    private fun spoilt(bytes: ByteArray): List<ByteArray> {
        val plain = inflate(bytes)
        return listOf(deflate(plain.copyOf().also { it[0] = 99 }), deflate(plain.copyOf(plain.size - 2)), bytes.copyOf(bytes.size / 2))
    }

    @Test
    fun `both codecs read back what they wrote and null on another version or cut-short bytes`() {
        // The second commit has a null author and time and an empty subject and body, so nulls and
        // empty strings must round-trip too.
        val commits = listOf(GitBlame("s1", "Ann", 5L, "sub", "body", emptyList()), GitBlame("s2", null, null, "", "", emptyList()))
        val a = GitFileBlame("h", commits, intArrayOf(0, 0, 1, 0))
        val readA = assertNotNull(BlameCodec.decode(BlameCodec.encode(a)))
        // Line arrays are compared as lists, since IntArray equality is by reference.
        assertEquals(listOf(a.head, a.commits, a.lines.toList()), listOf(readA.head, readA.commits, readA.lines.toList()))
        assertEquals(listOf(null, null, null), spoilt(BlameCodec.encode(a)).map(BlameCodec::decode))

        val b = CommitBlame("h", commits.map { ComBlame(it.sha, it.author, it.time, it.subject, it.body, it.lines) }, intArrayOf(0, 0, 1, 0))
        val readB = assertNotNull(app.git.BlameCodec.decode(app.git.BlameCodec.encode(b)))
        assertEquals(listOf(b.commitName, b.blames, b.lineOwners.toList()), listOf(readB.commitName, readB.blames, readB.lineOwners.toList()))
        assertEquals(listOf(null, null, null), spoilt(app.git.BlameCodec.encode(b)).map(app.git.BlameCodec::decode))
    }

    /** Runs [read] on four threads at once, started together. */
    private fun together(read: () -> Unit) {
        val pool = Executors.newFixedThreadPool(4)
        try {
            (1..4).map { pool.submit(read) }.forEach { it.get() }
        } finally {
            pool.shutdown()
        }
    }

    @Test
    fun `concurrent blames of one file version share one history walk`() {
        TestRepo(tmp).use { repo ->
            repo.commit("c1", "a.txt" to "x\n")
            val repository: Repository = repo.git.repository
            // Every reader misses the store at once; the one walk is saved slowly, so all join it.
            val (arrived, saves) = CyclicBarrier(4) to AtomicInteger()
            val a = GitBlames(object : GitBlameStore {
                override fun load(worktree: Path, path: String, blob: String): GitFileBlame? = null.also { arrived.await(10, TimeUnit.SECONDS) }
                override fun save(worktree: Path, path: String, blob: String, blame: GitFileBlame) { saves.incrementAndGet(); Thread.sleep(300) }
            })
            together { assertNotNull(a.working(repository, "a.txt")) }
            // One history walk and one save for four callers.
            assertEquals(listOf(1, 1), listOf(a.reads, saves.get()))
            val b = BlameLoader(object : BlameStore {
                override fun read(workTree: Path, path: String, blobId: String): CommitBlame? = null.also { arrived.await(10, TimeUnit.SECONDS) }
                override fun write(workTree: Path, path: String, blobId: String, blame: CommitBlame) { saves.incrementAndGet(); Thread.sleep(300) }
            })
            together { assertNotNull(b.blame(repository, "a.txt")) }
            // BlameLoader shows no walk count here, so its sharing is judged by a single further
            // save, two in all.
            assertEquals(2, saves.get())
        }
    }
}
