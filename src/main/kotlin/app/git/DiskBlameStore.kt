package app.git

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import java.nio.file.Path
import java.time.Duration

/**
 * Stores blame on disk under the `git-blame` library, one entry per work tree, path and blob.
 */
class DiskBlameStore(private val store: DiskSpace) : BlameStore {
    companion object {
        /** How long a blame entry lives. */
        val maxAge: Duration = Duration.ofDays(90)

        /** How long an unread blame entry survives. */
        val idleAge: Duration = Duration.ofDays(30)

        fun createBlameCache(target: DiskCache): DiskSpace {
            // The same library name and version must be used to read entries written earlier.
            return target.space("git-blame", 2, DiskPolicy(maxAge, idleAge))
        }
    }

    override fun read(
        workTree: Path,
        path: String,
        blobId: String,
    ): CommitBlame? {
        // A key too long to store reads as a miss.
        val key = cacheKey(path, blobId) ?: return null
        val bytes = store.get(workTree.toString(), key) ?: return null
        // An entry that cannot be decoded also reads as a miss.
        return BlameCodec.decode(bytes)
    }

    override fun write(workTree: Path, path: String, blobId: String, blame: CommitBlame) {
        // A key too long to store drops the write without error.
        val key = cacheKey(path, blobId) ?: return
        store.put(workTree.toString(), key, BlameCodec.encode(blame))
    }

    /** The entry key, or null when it is too long to store. */
    private fun cacheKey(path: String, blobId: String): String? {
        // The blob id comes first and a space separates it from the path.
        val key = "$blobId $path"
        return key.takeIf { it.length <= 1000 }
    }
}
