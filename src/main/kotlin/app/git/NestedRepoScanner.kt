/*
 * Walks breadth-first from the initial repositories, queuing submodules declared in each
 * worktree's .gitmodules and linked worktrees registered under .git/worktrees, and keeps only
 * candidates whose real path lies under root. A set of real paths stops revisits, so cycles
 * between repositories end. Each repository is emitted once, in dequeue order, with its worktree
 * replaced by its real path.
 */
package app.git

import com.altatix.git.scope.FoundRepo
import com.altatix.git.scope.WorkspaceTopologyScanner
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import java.nio.file.Files
import java.nio.file.Path

/**
 * Discover repositories nested below [WorkspaceTopologyScanner] roots.
 */
internal object NestedRepoScanner {
    fun discoverRepos(root: Path, initial: List<FoundRepo>): List<FoundRepo> {
        val seen = mutableSetOf<Path>()

        val found = mutableListOf<FoundRepo>()
        val queue = ArrayDeque(initial)
        while (queue.isNotEmpty()) {
            val repo = queue.removeFirst()
            // Entries whose worktree cannot be resolved, for example because it no longer exists,
            // are dropped silently.
            val path = runCatching { repo.worktree.toRealPath() }.getOrNull() ?: continue
            // Dedupes by real path, so two entries reaching the same directory through a symlink
            // yield one result.
            if (!seen.add(path)) continue

            // Repositories that relativePath rejects are neither expanded nor emitted.
            val relativePath = WorkspaceTopologyScanner.relativePath(root, path) ?: continue
            for (submodule in listSubmodules(path)) {
                val candidate = path.resolve(submodule)
                // Validate against the original root.
                if (WorkspaceTopologyScanner.hasGitDir(candidate) && isWithin(root, candidate)) {
                    queue += FoundRepo(candidate, relativePath)
                }
            }
            for (worktree in listWorktreeDirs(path)) {
                if (isWithin(root, worktree)) {
                    queue += FoundRepo(worktree)
                }
            }
            found += repo.copy(worktree = path)
        }

        return found
    }

    fun listSubmodules(root: Path): List<String> {
        val file = root.resolve(".gitmodules")
        if (!Files.isRegularFile(file)) return emptyList()
        val config = runCatching {
            Config().apply { fromText(Files.readString(file)) }
        }.getOrNull() ?: return emptyList()
        // Entries without a path are skipped, a trailing slash is trimmed and unsafe paths are
        // dropped; for example "lib/" becomes "lib", while "../x" is rejected.
        return config.getSubsections("submodule")
            .mapNotNull { config.getString("submodule", it, "path")?.trimEnd('/') }
            .filter { RelativePathValidator.isSafeRelativePath(it) }
            .distinct()
            .sorted()
    }

    fun listWorktreeDirs(root: Path): List<Path> {
        val dir = root.resolve(".git").resolve("worktrees")
        if (!Files.isDirectory(dir)) return emptyList()
        return runCatching {
            Files.list(dir).use { paths -> paths.toList() }
        }
            .getOrDefault(emptyList())
            .filter { Files.isRegularFile(it.resolve("gitdir")) }
            .mapNotNull {
                runCatching {
                    // Resolves each admin directory's work tree through JGit; any failure yields
                    // no entry.
                    FileRepositoryBuilder().setGitDir(it.toFile()).setup().workTree?.toPath()
                }.getOrNull()
            }
            .filter { Files.isDirectory(it) }
            .sorted()
    }

    private fun isWithin(root: Path, path: Path): Boolean =
        runCatching { path.toRealPath().startsWith(root) }.getOrDefault(false)
}
