package app.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.git.WorkingCopyKey
import kotlinx.coroutines.CoroutineScope
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.Status
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat

/**
 * Caches working-copy [Status] results, keyed by git directory, by a hash of HEAD, the index and the
 * ignore configuration, and by the value of [clock].
 *
 * When [clock] returns null, every call scans without the cache. A new key evicts the older entries
 * of the same git directory.
 */
class WorkingCopyStatusCache(
    scope: CoroutineScope,
    private val clock: () -> Long?,
    timeSource: (() -> Long?)? = null,
) {
    private val cache: MemoryCache<WorkingCopyKey, Status> =
        MemoryCache(
            scope,
            MemoryPolicy(maxEntries = 8, maxAge = TTL),
            timeSource,
        )

    /** The working-copy status of [repo], from the cache or by scanning. */
    fun statusFor(repo: Repository): Status {
        // A null clock skips the key, the eviction and the cache, so each call scans.
        val now = clock() ?: return runStatus(repo)
        val path = repo.directory.absolutePath
        // The clock value is part of the key, so a new value misses even when the hash is
        // unchanged.
        val key = WorkingCopyKey(path, computeKeyHash(repo), now)
        // Evicting before get leaves at most one key per git directory, so the 8 entries spread
        // across directories.
        cache.invalidateIf { given -> given.gitDir == key.gitDir && given != key }
        return cache.get(key) { runStatus(repo) }
    }

    /** Registers the working-copy status cache with [registrar]. */
    fun registerMetrics(registrar: CacheRegistry) =
        registrar.register(
            name = "Working copy status",
            cache = cache,
        )

    companion object {
        // A commit or staging moves HEAD or the index, which the key hashes; this bounds how long
        // an entry may be reused otherwise.
        private val TTL: Duration = Duration.ofSeconds(5)

        /** Scans the working copy, and is the only repository read this cache makes. */
        private fun runStatus(
            repository: Repository,
        ): Status = Git.wrap(repository).status().call()

        /**
         * Hashes HEAD and the size and time of the index, the config and info/exclude; whatever
         * cannot be read counts as `-`.
         */
        fun computeKeyHash(repo: Repository): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // The zero byte after each part keeps "ab"+"c" and "a"+"bc" from hashing alike.
            fun mix(s: String) {
                digest.update(s.toByteArray())
                digest.update(0)
            }
            // HEAD moves on a commit.
            val head = runCatching { repo.exactRef(Constants.HEAD) }.getOrNull()
            // A ref without an object id contributes the text "null" for that id.
            mix(head?.let { "${it.target.name} ${it.objectId?.name}" } ?: "-")
            // Files whose size and time change what a status reports.
            for (file in listOf(
                runCatching { repo.indexFile }.getOrNull(),
                File(repo.directory, "config"),
                File(repo.directory, "info/exclude"),
            )) {
                val attrs =
                    file?.let {
                        runCatching {
                            Files.readAttributes(it.toPath(), BasicFileAttributes::class.java)
                        }.getOrNull()
                    }
                // A missing file mixes "-", so creating or deleting it changes the hash.
                if (attrs == null) mix("-") else mix("${attrs.size()} ${attrs.lastModifiedTime()}")
            }
            // Only the first 16 of the 32 digest bytes are kept, giving 32 hex characters.
            return HexFormat.of().formatHex(digest.digest(), 0, 16)
        }
    }
}
