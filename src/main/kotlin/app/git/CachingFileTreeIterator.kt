package app.git

import com.altatix.git.WorktreeIds
import java.io.File

import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.util.FS

/**
 * A [FileTreeIterator] that, for each regular file, supplies an id from
 * [digestCache] keyed on the file's path, length and modification time, so an
 * unchanged file is not read and hashed again. Other entries use the default id.
 * Subdirectories are walked with the same cache.
 */
internal class CachingFileTreeIterator : FileTreeIterator {
    private val digestCache: WorktreeIds

    constructor(repository: Repository, digestCache: WorktreeIds) : super(repository) {
        this.digestCache = digestCache
    }

    /**
     * Used only for subtrees, so nested files share the root's cache.
     */
    private constructor(
        parent: CachingFileTreeIterator,
        file: File,
        fs: FS,
        strategy: FileTreeIterator.FileModeStrategy,
    ) : super(parent, file, fs, strategy) {
        this.digestCache = parent.digestCache
    }

    override fun enterSubtree(): AbstractTreeIterator {
        val e = current() as FileTreeIterator.FileEntry
        // Without this override, subdirectories would be walked by a plain FileTreeIterator and
        // would bypass the cache.
        return CachingFileTreeIterator(this, e.file, fs, fileModeStrategy)
    }

    /** Last (path → id) resolved, so a repeat read of the same entry reuses it. */
    private var lastIdEntry: Pair<String, ByteArray>? = null

    override fun idBuffer(): ByteArray {
        // Only regular files are digest-cached.
        val raw = getEntryRawMode()
        // TYPE_MASK keeps only the type bits, so executable files are still cached while symlinks,
        // gitlinks and trees are not.
        if ((raw and FileMode.TYPE_MASK) != FileMode.TYPE_FILE) return super.idBuffer()
        val path = (current() as FileTreeIterator.FileEntry).file.path
        // A repeat call for the same entry returns the earlier id without another cache lookup.
        lastIdEntry?.let { if (it.first == path) return it.second }
        val stamp = getEntryLastModifiedInstant()
        val length = getEntryLength()
        val stored = digestCache.find(path, length, stamp)
        // A zero id is not stored, so the next walk hashes the file again.
        val id = stored ?: super.idBuffer().also { fresh ->
            // An all-zero id is not stored.
            if (fresh.any { it.toInt() != 0 }) digestCache.keep(path, length, stamp, fresh)
        }
        lastIdEntry = path to id
        return id
    }
}
