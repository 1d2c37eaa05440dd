/*
 * Implements GitBlameStore on a DiskSpace, storing BlameCodec bytes under the worktree path with a
 * "blob path" key. load decodes what it finds, so unreadable entries act as misses. Keys longer
 * than 1000 characters are skipped by both load and save. The companion opens the space with a
 * fixed name and version, plus a policy built from IDLE and AGE.
 */
package com.altatix.git

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import java.nio.file.Path
import java.time.Duration

class DiskBlameStore(private val space: DiskSpace) : GitBlameStore {

    override fun load(worktree: Path, path: String, blob: String): GitFileBlame? =
        space.get(worktree.toString(), key(path, blob) ?: return null)?.let(BlameCodec::decode)

    override fun save(worktree: Path, path: String, blob: String, blame: GitFileBlame) {
        space.put(worktree.toString(), key(path, blob) ?: return, BlameCodec.encode(blame))
    }

    // Null when the key is too long to be stored; such a file is simply not cached.
    private fun key(path: String, blob: String): String? =
        "$blob $path".takeIf { it.length <= MAX_KEY }

    companion object {
        const val SPACE = "git-blame"

        const val VERSION = 1

        val IDLE: Duration = Duration.ofDays(90)

        val AGE: Duration = Duration.ofDays(30)

        private const val MAX_KEY = 1000

        fun space(cache: DiskCache): DiskSpace =
            cache.space(SPACE, VERSION, DiskPolicy(IDLE, AGE))
    }
}
