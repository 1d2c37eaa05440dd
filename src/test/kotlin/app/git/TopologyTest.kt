/*
 * Tests the workspace topology scan, which walks a folder for git repositories and reports their
 * ids, kinds, branches and monorepo signals, plus the scale tier that ScaleTier.classify derives
 * from them. Each test builds real repositories on disk through TestRepo. Where the scanner reads
 * git's own files, such as a linked worktree's admin folder or a split index, the test writes
 * those files by hand. The scan is a blocking call with a depth limit, a budget and a flag for
 * walking below an enclosing repository, which the helpers default to 4, 100 and false.
 */
package app.git

import com.altatix.git.TestRepo
import com.altatix.git.scope.DiscoveredRepo
import com.altatix.git.scope.MonorepoSignals
import com.altatix.git.scope.RepoKind
import com.altatix.git.scope.ScaleTier
import com.altatix.git.scope.WorkspaceTopologyScanner
import com.googlecode.javaewah.EWAHCompressedBitmap
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The workspace topology scan. */
class TopologyTest {
    @TempDir lateinit var tmp: Path

    /**
     * Makes a repository at [dir] with one commit of f.txt, which is why a scanned repository
     * reports one tracked file; `use` closes it before the scan opens it.
     */
    private fun repo(dir: Path) = TestRepo(dir).use { it.commit("init", "f.txt" to "x\n") }

    private fun write(path: Path, text: String) = path.also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /**
     * Builds bytes through a DataOutputStream, whose writeInt is big-endian; closing it in `use`
     * flushes into the buffer before toByteArray reads it.
     */
    private fun bytes(write: DataOutputStream.() -> Unit) = ByteArrayOutputStream().also { DataOutputStream(it).use(write) }.toByteArray()

    private fun scan(path: Path, depth: Int = 4, budget: Int = 100, walkBelowEnclosing: Boolean = false) =
        WorkspaceTopologyScanner.scanBlocking(path, depth, budget, walkBelowEnclosing)

    @Test
    fun `scan finds nested repositories within depth and budget, or the enclosing one`() {
        // node_modules/p is a real repository yet is left out of the expected list, while x/y/deep
        // sits three folders down, exactly at depth 3.
        listOf("a", "x/y/deep", "node_modules/p").forEach { repo(tmp.resolve(it)) }
        val topology = scan(tmp, depth = 3)
        assertEquals(listOf("a", "x/y/deep"), topology.dirs)
        val a = topology.repos.first()
        assertEquals(listOf("a", RepoKind.STANDALONE, "main", 1), listOf(a.name, a.kind, a.branch, a.signals.trackedFileCount))
        assertEquals(Files.getLastModifiedTime(tmp.resolve("a/.git/index")).toMillis(), a.indexMtimeMillis)
        // At depth 2 the three-level x/y/deep is no longer reached.
        assertEquals(listOf("a"), scan(tmp, depth = 2).dirs)
        // A budget of 1 is too small for this tree, so the result is flagged as over budget.
        assertTrue(scan(tmp, budget = 1).budgetExceeded)
        Files.createDirectories(tmp.resolve("a/src"))
        // Scanning from inside a, with no repository below yet, yields the enclosing repository
        // with the id "" and its worktree as a real path.
        val inner = scan(tmp.resolve("a/src"))
        assertEquals(listOf("" to tmp.resolve("a").toRealPath()), inner.repos.map { it.id to it.worktree })
        // With walkBelowEnclosing the walk goes on below an enclosing repository.
        repo(tmp.resolve("a/src/lib"))
        assertEquals(listOf("", "lib"), scan(tmp.resolve("a/src"), walkBelowEnclosing = true).dirs)
    }

    @Test
    fun `scan adds submodules, linked worktrees and the members of manifests`() {
        val w = tmp.resolve("w")
        repo(tmp.resolve("src"))
        TestRepo(w).use {
            it.commit("init", "f.txt" to "x\n")
            it.git.submoduleAdd().setURI(tmp.resolve("src").toUri().toString()).setPath("sub").call().close()
        }
        // A linked worktree made by hand: the admin folder under .git/worktrees/wt holds its HEAD,
        // a commondir of ../.. leading back to w/.git, and a gitdir naming the worktree's .git
        // file, which in turn points at the admin folder.
        val admin = w.resolve(".git/worktrees/wt")
        write(admin.resolve("HEAD"), "ref: refs/heads/feature\n")
        write(admin.resolve("commondir"), "../..\n")
        write(admin.resolve("gitdir"), "${w.resolve("wt/.git")}\n")
        write(w.resolve("wt/.git"), "gitdir: $admin\n")
        // The top manifest only includes more.xml from .repo/manifests; the member path there
        // carries a trailing slash, yet the repository's id comes out as "members/m".
        write(w.resolve(".repo/manifest.xml"), """<manifest><include name="more.xml"/></manifest>""")
        write(w.resolve(".repo/manifests/more.xml"), """<manifest><project name="m" path="members/m/"/></manifest>""")
        // The workspace file has a trailing comma and a line comment, and tools is still expected
        // to be found, so it is read as lenient JSON.
        write(w.resolve("x.code-workspace"), """{"folders": [{"path": "tools"},], // folders
            }""")
        repo(w.resolve("members/m"))
        repo(w.resolve("tools"))
        val topology = scan(w)
        // Only the two top-level files count as meta manifests, not the included more.xml.
        assertEquals(listOf(".repo/manifest.xml", "x.code-workspace"), topology.metaManifests)
        val alone = RepoKind.STANDALONE
        // Repositories come out sorted by id, with the submodule and the linked worktree tagged by
        // kind and the worktree on its own branch.
        assertEquals(
            listOf(Triple("", alone, "main"), Triple("members/m", alone, "main"), Triple("sub", RepoKind.SUBMODULE, "main"),
                Triple("tools", alone, "main"), Triple("wt", RepoKind.LINKED_WORKTREE, "feature")),
            topology.repos.map { Triple(it.id, it.kind, it.branch) },
        )
        assertEquals("", topology.repos[2].parentRepoId)
        // The worktree's common dir is its commondir, ../.. resolved against .git/worktrees/wt,
        // which is w/.git.
        assertEquals(w.resolve(".git").toRealPath(), topology.repos.last().commonDir)
    }

    @Test
    fun `monorepo signals read the config, the object files, the markers and a split index's shared base`() {
        val dir = tmp.resolve("r")
        TestRepo(dir).use {
            it.commit("init", "a" to "1", "b" to "2", "c" to "3")
            it.git.repository.config.apply {
                setBoolean("core", null, "sparseCheckout", true)
                setString("core", null, "fsmonitor", "true")
            }.save()
        }
        val git = dir.resolve(".git")
        write(git.resolve("objects/info/commit-graph"), "")
        write(git.resolve("objects/pack/multi-pack-index"), "")
        write(dir.resolve("go.work"), "")
        write(dir.resolve("Cargo.toml"), "")
        // Split the index: its 3 own entries replace 1 of the 100 shared ones, and 2 more are deleted.
        val index = Files.readAllBytes(git.resolve("index")).let { it.copyOf(it.size - 20) }
        // Two bitmaps: the first marks two shared entries, 5 and 7, the second marks one, entry 1;
        // they match the 2 deleted and the 1 replaced.
        val bitmaps = bytes { EWAHCompressedBitmap.bitmapOf(5, 7).serialize(this); EWAHCompressedBitmap.bitmapOf(1).serialize(this) }
        // The rebuilt index is the old one without its last 20 bytes, then a four-byte tag, a
        // length of 20 plus the bitmaps, a 20-byte base name of 0xab bytes, the bitmaps, and a new
        // 20-byte zero tail.
        Files.write(git.resolve("index"), bytes {
            write(index); writeInt(0x6C696E6B); writeInt(20 + bitmaps.size); write(ByteArray(20) { 0xab.toByte() }); write(bitmaps); write(ByteArray(20))
        })
        // The shared base is named after the twenty 0xab bytes written above, and its header gives
        // 100 entries; the expected count is 100 shared, less 2 deleted and 1 replaced, plus the 3
        // own entries.
        Files.write(git.resolve("sharedindex." + "ab".repeat(20)), bytes { writeInt(0x44495243); writeInt(2); writeInt(100) })
        val topology = scan(dir)
        val signals = assertNotNull(topology.repos.singleOrNull()).signals
        assertEquals(
            MonorepoSignals(
                trackedFileCount = 100, sparseCheckout = true, splitIndex = true, fsMonitorEnabled = true,
                hasCommitGraph = true, hasMultiPackIndex = true, workspaceAnchors = listOf("Cargo.toml", "go.work"),
            ),
            signals,
        )
        // 100 files is far below the 50,000 of the test below, so this tier comes from the other
        // signals found.
        assertEquals(ScaleTier.MASSIVE_MONOREPO, topology.scale)
    }

    @Test
    fun `classify tells a fleet above ten repositories and a massive monorepo above 50,000 files`() {
        // Shadows the class's repo helper: builds a repository value with a given tracked count,
        // or null, without touching disk.
        fun repo(id: Int, files: Int? = null) =
            DiscoveredRepo("r$id", "r$id", tmp, tmp, tmp, RepoKind.STANDALONE, signals = MonorepoSignals(trackedFileCount = files))
        val ten = (1..10).map { repo(it) }
        // Ten repositories, one of exactly 50,000 files, stay standard because neither bound is
        // passed.
        assertEquals(ScaleTier.STANDARD, ScaleTier.classify(ten.drop(1) + repo(0, 50_000)))
        assertEquals(ScaleTier.MULTI_REPO_FLEET, ScaleTier.classify(ten + repo(11)))
        assertEquals(ScaleTier.MASSIVE_MONOREPO, ScaleTier.classify(listOf(repo(0, 50_001))))
        // Eleven repositories with one above 50,000 files pass both bounds at once.
        assertEquals(ScaleTier.HYBRID, ScaleTier.classify(ten + repo(0, 50_001)))
    }
}
