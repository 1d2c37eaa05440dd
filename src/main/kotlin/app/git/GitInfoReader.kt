/*
 * Serves git lookups for a workspace path: repository info, per-line blame, file text at a
 * revision, files matching a name test, and the sha a revision resolves to. Each lookup reads the
 * current path from pathProvider, and a null path gives an empty result. The directory inside that
 * path comes from WorkspaceCache in one of three ways: the first visible directory, the owner of a
 * file prefix, or each visible directory tried in turn. Repository work runs on the IO dispatcher,
 * and each opened repository is closed by use once its block ends. Repository info goes through a
 * GitInfoProvider built on this object's scope, which close cancels.
 */
package app.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.git.GitInfo
import com.altatix.git.blame.GitLineBlame
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class GitInfoReader(
    private val store: RepositoryRegistry,
    private val pathProvider: () -> Path?,
    private val worktreeFiles: suspend () -> List<String>,
    position: () -> Long? = ::nullLong,
    private val workspace: WorkspaceCache = WorkspaceCache(),
    workingCopyStatusCache: WorkingCopyStatusCache? = null,
) : AutoCloseable {
    /**
     * With a SupervisorJob, one failing child does not cancel its siblings, and close still
     * cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("git-reads"))
    private val infoProvider =
        GitInfoProvider(
            scope = scope,
            repositories = store,
            positionProvider = position,
            statusCache = workingCopyStatusCache,
        )

    suspend fun readInfo(): GitInfo {
        val path = pathProvider() ?: return GitInfo.NONE
        // runInterruptible lets a cancelled caller interrupt the directory lookup while it runs on
        // IO.
        val dir = runInterruptible(Dispatchers.IO) { firstDir(path) }
        return if (dir != null) {
            // An empty name keeps path as it is, while a name such as "lib" gives path/lib.
            val sub = if (dir.isEmpty()) path else path.resolve(dir)
            infoProvider.loadGitInfo(sub)
        } else {
            // With no visible directory, info is loaded for the root path itself.
            infoProvider.loadGitInfo(path)
        }
    }

    suspend fun blame(file: String): GitLineBlame = runInterruptible(Dispatchers.IO) { blameLine(file) }

    suspend fun readFile(
        rev: String,
        file: String,
    ): String? = runInterruptible(Dispatchers.IO) { readFileAt(file, rev) }

    suspend fun findBySuffix(
        rev: String,
        suffix: String,
    ): Map<String, String> = findMatching(rev) { it.endsWith(suffix, ignoreCase = true) }

    /**
     * Returns the first map from a directory whose repository opens and resolves rev, even if that
     * map is empty, so later directories are not tried.
     */
    suspend fun findMatching(
        rev: String,
        predicate: (String) -> Boolean,
    ): Map<String, String> =
        withContext(Dispatchers.IO) {
            val path = pathProvider() ?: return@withContext emptyMap()
            // This list is computed once, before the loop, so lookupIn checks every directory
            // against the same list.
            val others = workspace.listDirs(path)
            for (dir in workspace.visibleDirs(path)) {
                val result = store.openRepository(path, dir)?.use { repo ->
                    val resolved = repo.revisionOf(rev) ?: return@use null
                    val names: List<String> = if (resolved.isWorktree) {
                        // For worktree revisions, names come from worktreeFiles and are kept only
                        // where lookupIn maps them back to this dir, so entries owned by another
                        // directory are skipped.
                        worktreeFiles().filter { predicate(it) && workspace.lookupIn(others, it) == dir }
                    } else {
                        repo.listFiles(resolved).filter(predicate)
                    }
                    // Names whose readFile gives null are dropped, and a repeated name keeps its
                    // last content.
                    names.mapNotNull { name -> repo.readFile(resolved, name)?.let { name to it } }.toMap()
                }
                if (result != null) return@withContext result
            }
            emptyMap()
        }

    suspend fun findSha(rev: String): String? = runInterruptible(Dispatchers.IO) { findShaIn(rev) }

    /**
     * Status caches are always registered, but the blame cache is registered only when target is
     * non-null, both with registrar and as GitRepo's blame store.
     */
    fun registerCaches(registrar: CacheRegistry, target: DiskCache?) {
        infoProvider.addGitStatus(registrar)
        target?.let { t ->
            DiskBlameStore.createBlameCache(t).let {
                registrar.register(it)
                GitRepo.registerBlameStore(DiskBlameStore(it))
            }
        }
    }

    override fun close() {
        scope.cancel()
    }

    private fun firstDir(path: Path): String? = workspace.visibleDirs(path).firstOrNull()

    private fun blameLine(file: String): GitLineBlame {
        val path = pathProvider() ?: return GitLineBlame.NONE
        // The file is mapped to its owning directory by prefix, and with no match the result is
        // NONE.
        val dir = workspace.lookupPrefix(path, file) ?: return GitLineBlame.NONE
        val blame = store
            .openRepository(path, dir)
            ?.use { repo -> repo.blameRange(file, 1, Int.MAX_VALUE) }
            ?: return GitLineBlame.NONE
        return GitLineBlame.indexByLine(blame)
    }

    private fun readFileAt(file: String, rev: String): String? {
        val path = pathProvider() ?: return null
        val dir = workspace.lookupPrefix(path, file) ?: return null
        return store
            .openRepository(path, dir)
            ?.use { repo ->
                val resolved = repo.revisionOf(rev) ?: return@use null
                repo.readFile(resolved, file)
            }
    }

    private fun findShaIn(rev: String): String? {
        val path = pathProvider() ?: return null
        for (dir in workspace.visibleDirs(path)) {
            val sha = store.openRepository(path, dir)?.use { repo ->
                val resolved = repo.revisionOf(rev) ?: return@use null
                // When the resolved revision has no sha, its rev is returned instead.
                resolved.sha ?: resolved.rev
            }
            if (sha != null) return sha
        }
        return null
    }

    companion object {
        val defaultDuration: Duration = GitInfoProvider.Defaults.timeout

        /**
         * This is the default position, so the provider gets no position unless the caller passes
         * one.
         */
        private fun nullLong(): Long? = null
    }
}
