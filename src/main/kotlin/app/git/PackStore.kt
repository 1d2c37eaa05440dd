package app.git

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import org.eclipse.jgit.internal.storage.file.ObjectDirectory
import org.eclipse.jgit.internal.storage.file.PackMidx
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository

/**
 * Small, read-only helpers around a repository's pack/object storage: a cheap
 * pack-health check, a stable directory identity, and a storage-size estimate.
 */
internal object PackStore {

    /**
     * True when the packs JGit has open cover every pack on disk (a multi-pack
     * index counts once for each pack it covers) and every open pack can be
     * queried without an error. A repo without an [ObjectDirectory], or any
     * failure while checking, counts as consistent.
     */
    fun isPackConsistent(repo: Repository): Boolean = runCatching {
        // Only an ObjectDirectory has a pack directory to compare against, so any other object
        // database is reported consistent.
        val store = repo.objectDatabase as? ObjectDirectory ?: return true
        // use closes the directory stream. Only packs that have a .idx are counted, so a .pack
        // without its index never makes the open set look short.
        val onDisk = Files.list(store.packDirectory.toPath()).use { paths ->
            paths.filter { isPackWithIndex(it) }.count()
        }
        val open = store.packs
        // A multi-pack index adds one count per covered pack, so its total is comparable with the
        // per-pack count on disk.
        val openCount = open.sumOf { if (it is PackMidx) it.coveredPacks.size else 1 }
        // Only whether the lookup throws matters, not whether the object exists;
        // a pack whose index can't be read fails here.
        openCount >= onDisk &&
            open.all { pack -> runCatching { pack.hasObject(ObjectId.zeroId()) }.isSuccess }
    }.getOrDefault(true)

    /** True for a pack that is fully present on disk (has a sibling .idx). */
    private fun isPackWithIndex(path: Path): Boolean {
        val name = path.fileName.toString()
        // Only names of the form pack-*.pack count; other files in the pack directory are ignored.
        if (!name.startsWith("pack-") || !name.endsWith(".pack")) return false
        // For example, pack-x.pack is complete only if pack-x.idx sits next to it.
        return Files.exists(path.resolveSibling(name.removeSuffix(".pack") + ".idx"))
    }

    /**
     * A cheap, stable identity for the repo's `.git` directory: the file key
     * (e.g. the inode), falling back to (creation, mtime) where no file key is
     * exposed. Returns null if the path is not a directory or its attributes
     * can't be read.
     */
    fun directoryFingerprint(repo: Repository): Any? = runCatching {
        val attrs = Files.readAttributes(
            repo.directory.toPath(),
            java.nio.file.attribute.BasicFileAttributes::class.java,
        )
        if (!attrs.isDirectory) return@runCatching null
        // fileKey() may be null on some platforms. The fallback pair compares by value, so the
        // same directory yields an equal fingerprint across calls.
        attrs.fileKey() ?: (attrs.creationTime() to attrs.lastModifiedTime())
    }.getOrNull()

    /**
     * Rough storage estimate: the size of the pack indexes (.idx /
     * multi-pack-index), plus twice the size of the index file, plus a fixed
     * allowance. Sizes that can't be read count as zero.
     */
    fun estimateStorageSize(repo: Repository): Long {
        val store = repo.objectDatabase as? ObjectDirectory
        val packDir = store?.packDirectory?.toPath()
        val packIndexBytes = if (packDir != null) {
            runCatching {
                // One unreadable size fails the whole sum, so all pack indexes then count as 0.
                Files.list(packDir).use { paths ->
                    paths.filter { isIndexFile(it) }.mapToLong { it.fileSize() }.sum()
                }
            }.getOrDefault(0L)
        } else {
            0L
        }
        // A missing or unreadable index file counts as 0. Example: 1,000,000 bytes of .idx plus a
        // 50,000-byte index gives 262144 + 1,000,000 + 100,000 = 1,362,144.
        val indexBytes = runCatching { Files.size(repo.indexFile.toPath()) }.getOrDefault(0L)
        // Fixed 256 KiB allowance on top of the measured sizes.
        return 262144L + packIndexBytes + 2 * indexBytes
    }

    private fun isIndexFile(path: Path): Boolean {
        val name = path.fileName.toString()
        return name.endsWith(".idx") || name == "multi-pack-index"
    }

    private fun Path.fileSize(): Long = Files.size(this)
}
