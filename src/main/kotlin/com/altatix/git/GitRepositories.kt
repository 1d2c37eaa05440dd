/*
 * Finds Git repositories at and below a folder. JGit first checks whether the folder or one of its
 * parents holds a repository. A bounded tree walk then collects nested directories that contain a
 * .git entry, as slash-joined relative paths.
 */
package com.altatix.git

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

internal object GitRepositories {

    /**
     * This is the default number of directory levels below the folder that are checked for nested
     * repositories.
     */
    const val DEPTH = 5

    /**
     * These directory names are never descended into.
     */
    @JvmField
    internal val SKIPPED = setOf(
        "node_modules", "build", "dist", "out", "target", "vendor", "Pods", "DerivedData",
        "venv", "__pycache__", "bin", "obj",
    )

    fun under(folder: Path, depth: Int = DEPTH): List<String> {
        // A folder that cannot be resolved gives an empty list instead of an error.
        val real = runCatching { folder.toRealPath() }.getOrNull() ?: return emptyList()
        val own = runCatching {
            FileRepositoryBuilder().readEnvironment().findGitDir(real.toFile()).gitDir != null
        }.getOrDefault(false)
        val nested = sortedSetOf<String>()
        runCatching {
            // A maxDepth of depth + 1 lets preVisitDirectory reach directories up to depth levels
            // below real; the default of 5 reaches real/a/b/c/d/e.
            Files.walkFileTree(real, emptySet(), depth + 1, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    when {
                        dir == real -> FileVisitResult.CONTINUE
                        dir.fileName?.toString().orEmpty() in SKIPPED -> FileVisitResult.SKIP_SUBTREE
                        // This also skips .git itself and every other hidden directory.
                        dir.fileName?.toString().orEmpty().startsWith(".") -> FileVisitResult.SKIP_SUBTREE
                        // The walk continues into a repository that has been found, so
                        // repositories nested inside it are listed too.
                        Files.exists(dir.resolve(".git")) -> {
                            nested.add(real.relativize(dir).joinToString("/"))
                            FileVisitResult.CONTINUE
                        }
                        else -> FileVisitResult.CONTINUE
                    }

                // Unreadable entries are passed over, so one failure does not end the walk.
                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
        }
        // The folder's own repository comes first as "", followed by the nested paths in sorted
        // order.
        return (if (own) listOf("") else emptyList()) + nested
    }

    /**
     * An empty dir means the folder itself, which is named by its last segment; otherwise the name
     * is the last segment of dir, so "libs/core" gives "core".
     */
    fun nameOf(folder: Path, dir: String): String =
        if (dir.isEmpty()) folder.fileName?.toString().orEmpty() else dir.substringAfterLast('/')
}
