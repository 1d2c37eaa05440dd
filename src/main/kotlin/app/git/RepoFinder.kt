/*
 * Walks a directory tree concurrently on the IO dispatcher to find git working trees below a root,
 * returning them sorted with a capped directory count and a truncation flag. Each scan lists a
 * directory once: a nested ".git" entry records that directory and stops descent there; otherwise
 * its qualifying subdirectories are scanned in child coroutines. Atomic counters and a concurrent
 * queue are shared by all those coroutines.
 */
package app.git

import com.altatix.git.scope.WalkResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.DirectoryIteratorException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object RepoFinder {

    private val IGNORED_DIRS =
        setOf(
            ".git",
            ".hg",
            ".svn",
            ".gradle",
            ".idea",
            ".vscode",
            ".agent",
            ".claude",
            "node_modules",
            "bower_components",
            "build",
            "dist",
            "target",
            "out",
            "coverage",
            ".venv",
            "venv",
            "env",
            "__pycache__",
            ".tox",
            ".mypy_cache",
            ".pytest_cache",
            "vendor",
            ".next",
            ".nuxt",
            ".turbo",
            ".cache",
            "Pods",
            "DerivedData",
            ".build",
            ".swiftpm",
            "Carthage",
            "cmake-build-debug",
            "cmake-build-release",
            ".dart_tool")

    /**
     * The dot-prefix test alone skips every dotted name, so only undotted set entries such as
     * "build" depend on the set lookup.
     */
    private fun isSkipped(name: String) = name.startsWith('.') || name in IGNORED_DIRS

    suspend fun findRepos(path: Path, maxDirs: Int, maxDepth: Int): WalkResult {
        val rawCount = AtomicInteger()
        val truncated = AtomicBoolean()
        val results = ConcurrentLinkedQueue<Path>()

        withContext(Dispatchers.IO) {
            suspend fun scanDirectory(path: Path, depth: Int, isRoot: Boolean) {
                val children = mutableListOf<Path>()
                try {
                    Files.newDirectoryStream(path).use { stream ->
                        for (entry in stream) {
                            val name = entry.fileName.toString()
                            // A ".git" in the root itself is ignored, so the root is never
                            // reported; a nested directory holding ".git" is recorded, and its
                            // remaining entries are not examined.
                            if (name == ".git" && !isRoot) {
                                results.add(path)
                                return
                            }
                            // With maxDepth 2, directories at depth 2 are still checked for ".git"
                            // but never descended into; symlinked directories are not followed.
                            if (depth < maxDepth && !isSkipped(name) &&
                                Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                                children.add(entry)
                            }
                        }
                    }
                } catch (_: IOException) {
                    // A directory that cannot be opened or iterated is dropped without being
                    // counted.
                    return
                } catch (_: DirectoryIteratorException) {
                    return
                }

                // Each scan counts itself and only fans out while the count is below maxDirs.
                if (rawCount.getAndIncrement() >= maxDirs) {
                    // With maxDirs 3, the fourth directory to finish listing sets this flag, and
                    // its children are not scanned.
                    truncated.set(true)
                    return
                }

                // Waits for every child scan, so withContext returns only after the whole walk has
                // finished.
                coroutineScope {
                    for (child in children) {
                        launch { scanDirectory(child, depth + 1, isRoot = false) }
                    }
                }
            }

            scanDirectory(path, 0, isRoot = true)
        }

        // rawCount keeps counting refused scans, so it can exceed maxDirs; cap it.
        return WalkResult(results.sorted(), rawCount.get().coerceAtMost(maxDirs), truncated.get())
    }
}
