package app.git

import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.git.repo.KeptRepositories
import java.nio.file.Path

/**
 * Holds the open Git repositories. [totals] feeds the cache report of their working-tree file ids,
 * and a refresh forgets those ids in every open repository.
 */
class RepositoryRegistry : AutoCloseable {
    private val repositories: KeptRepositories = GitRepo.createKeptRepositories()

    /** The repository kept for [path], or null when there is none. */
    fun openRepository(path: Path, name: String = ""): GitRepo? {
        // A null from acquire means no kept repository for path; otherwise the acquired entry is
        // wrapped per call.
        return repositories.acquire(path, name)?.let { GitRepo.open(it) }
    }

    /** The working-tree records of all open repositories, summed: (count, hits, loads). */
    fun totals(): Triple<Int, Long, Long> {
        // With no open repositories every sum is zero, giving (0, 0, 0).
        val stats = repositories.entries().map { it.worktreeIds }
        return Triple(stats.sumOf { it.size }, stats.sumOf { it.hits }, stats.sumOf { it.loads })
    }

    /** Forgets the working-tree file ids of every open repository. */
    internal fun forgetWorktreeIds() {
        repositories.entries().forEach { it.worktreeIds.clear() }
    }

    /**
     * Registers the open repositories and this registry's working-tree file ids
     * ("Working tree file ids") with [registrar].
     */
    fun registerMetrics(registrar: CacheRegistry) {
        repositories.registerCache(registrar, "Open Git repositories")
        // The report is rebuilt from totals on each request; refresh clears file ids but leaves
        // the repositories open.
        registrar.register(
            "Working tree file ids",
            report = { createReport(this) },
            reset = ::forgetWorktreeIds,
        )
    }

    /**
     * Closing releases every kept repository.
     */
    override fun close() = repositories.close()

    companion object {
        private fun createReport(registry: RepositoryRegistry): CacheReport {
            val (entries, hits, loads) = registry.totals()
            return CacheReport(
                "Working tree file ids",
                "memory",
                entries,
                hits = hits,
                misses = loads,
                freedBy =
                    "the files of each " +
                        "open Git repository, each valid by its size and time"
            )
        }
    }
}
