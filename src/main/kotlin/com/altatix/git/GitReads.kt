package com.altatix.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskCache
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The read-only git views one surface can offer — info, blame and text
 * by path — over one facade.
 *
 * Reads open the repository handle for the call and close it again.
 *
 * @param root the working-tree root to read in, or null when none is
 * known — reads then degrade to "no content".
 * @param worktree the paths currently open in the working tree, used
 * as the file set of a worktree revision.
 * @param position producer position for the info cache.
 * @param scopes descends the project root to each repository scope.
 */
class GitReads(
	private val root: () -> Path?,
	private val worktree: suspend () -> List<String>,
	position: () -> Long? = { null },
	private val scopes: GitScopes = GitScopes(),
) : AutoCloseable {
	/** The facade's own scope, cancelled as a whole by [close]. */
	private val scope =
		CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("git-reads"))
	// the info cache runs in this scope against `position`
	private val info = GitInfoCache(scope, position)

	/** [GitInfo.NONE] when no root is known. */
	suspend fun info(): GitInfo? {
		val rootPath = root() ?: return GitInfo.NONE
		// with no scope found, read the root itself
		val scope = runInterruptible(Dispatchers.IO) { scopes.lookup(rootPath).firstOrNull() }
		return if (scope != null) {
			// An empty scope names the root itself.
			info.get(if (scope.isEmpty()) rootPath else rootPath.resolve(scope))
		} else {
			info.get(rootPath)
		}
	}

	/** Empty when nothing blames: no root, not under it, not in a repo. */
	suspend fun blame(path: String): GitLineBlame = runInterruptible(Dispatchers.IO) {
		// Runs interruptibly, so cancelling the caller interrupts the blocking git read.
		val rootPath = root() ?: return@runInterruptible GitLineBlame.NONE
		val scope = scopes.holding(rootPath, path) ?: return@runInterruptible GitLineBlame.NONE
		// Lines 1 through Int.MAX_VALUE blame the whole file; the handle is closed once the blame
		// is read.
		GitRepository.shared(rootPath, scope)
			?.use { repo -> repo.blame(path, 1, Int.MAX_VALUE) }
			?.let(GitLineBlame::of)
			?: GitLineBlame.NONE
	}

	/**
	 * Null when no repository holds the path, the revision does not
	 * resolve or the file is absent in it.
	 */
	suspend fun file(rev: String, path: String): String? = runInterruptible(Dispatchers.IO) {
		val rootPath = root() ?: return@runInterruptible null
		val scope = scopes.holding(rootPath, path) ?: return@runInterruptible null
		GitRepository.shared(rootPath, scope)?.use { repo ->
			repo.resolve(rev)?.let { repo.text(it, path) }
		}
	}

	/**
	 * Each text file of the `rev` tree whose path ends with `suffix`
	 * (ignoring case), keyed by its path. For a worktree revision the
	 * file set is the open working-tree paths held by the scope.
	 */
	suspend fun texts(rev: String, suffix: String): Map<String, String> = withContext(Dispatchers.IO) {
		// withContext rather than runInterruptible, because worktree() suspends and cannot be
		// called inside a blocking block.
		val rootPath = root() ?: return@withContext emptyMap()
		for (scope in scopes.lookup(rootPath)) {
			// Null when no repository opens here or the revision does not resolve, which moves on
			// to the next scope.
			val found =
				GitRepository.shared(rootPath, scope)?.use { repo ->
					val revision = repo.resolve(rev) ?: return@use null
					val paths =
						if (revision.isWorktree) {
							// Keep only paths whose innermost holding scope is this one, so a file
							// inside a nested repository is not read through its parent's working
							// tree.
							worktree().filter { scopes.holding(rootPath, it) == scope }
						} else {
							repo.paths(revision)
						}
					// Paths whose text is null are dropped rather than mapped to empty.
					paths
						.filter { it.endsWith(suffix, ignoreCase = true) }
						.mapNotNull { path -> repo.text(revision, path)?.let { path to it } }
						.toMap()
				}
			// first scope whose repository resolves the revision speaks,
			// empty matches included — a sibling is not also scanned
			if (found != null) return@withContext found
		}
		// No root scope resolved the revision, which reads the same as no matches.
		emptyMap()
	}

	/**
	 * Registers the info cache, the working-tree file id cache and, with
	 * a disk, the blame store's space.
	 */
	fun registerCaches(registry: CacheRegistry, disk: DiskCache? = null) {
		info.register(registry)
		registry.register(
			name = WORKTREE_IDS,
			report = {
				val (files, hits, loads) = GitRepository.worktreeIds
				CacheReport(
					name = WORKTREE_IDS,
					kind = "memory",
					entries = files,
					hits = hits,
					misses = loads,
					freedBy = "the open repository's files, each valid by its size and time",
				)
			},
			reset = GitRepository::forgetWorktreeIds,
		)
		// blames are kept on disk only when a disk is given
		if (disk != null) {
			// A null space leaves blames off disk and registers nothing.
			DiskBlameStore.space(disk)?.let {
				registry.register(it)
				GitRepository.keepBlames(DiskBlameStore(it))
			}
		}
	}

	// Cancels every job in the scope, the info cache's included.
	override fun close() = scope.cancel()

	companion object {
		/** The registered name of the worktree file id cache. */
		const val WORKTREE_IDS: String = "Working tree file ids"

		/** The info cache's status age. */
		val STATUS_AGE: Duration = GitInfoCache.AGE
	}
}
