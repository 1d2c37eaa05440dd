package app.git

import com.altatix.git.GitPaths
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.treewalk.filter.PathFilter
import org.eclipse.jgit.treewalk.filter.TreeFilter

/**
 * What a `folder` argument means relative to its nearest repository: either a folder inside one
 * repository, or a folder around repositories. Both convert git-relative paths into
 * conversation-relative ones and back, via one of [repoPrefix] or [subPath] (the other is empty).
 *
 * @property repoPrefix a folder inside a repository: the repository-relative folder followed by `/`, or empty when the folder is the repository
 * @property subPath a folder around repositories: the conversation-relative folder followed by `/`, or empty for the conversation root
 */
class FolderScope(private val repoPrefix: String, private val subPath: String = "") : GitPaths(repoPrefix, subPath) {
    /**
     * Exactly one mapping mode applies. Both empty is allowed and means the repository root with
     * no mapping.
     */
    init { require(repoPrefix.isEmpty() || subPath.isEmpty()) { "A folder is either inside a repository or around it" } }

    /** Whether the folder is inside a repository, so there is a single prefix to map git paths with. */
    fun hasPrefix(): Boolean = repoPrefix.isNotEmpty()

    /** Whether a git-relative (posix) file path lies inside the folder; every path does when there is no prefix. */
    fun matchesPrefix(posixPath: String): Boolean = repoPrefix.isEmpty() || posixPath.startsWith(repoPrefix)

    /** The prefix without its trailing slash, for a JGit [org.eclipse.jgit.treewalk.filter.PathFilter], or null when the prefix is empty. */
    fun trimmedPrefix(): String? = repoPrefix.trimEnd('/').ifEmpty { null }

    /** The tree filter limiting a diff to the folder, or null when the folder is the repository itself. */
    fun toTreeFilter(): TreeFilter? = trimmedPrefix()?.let(PathFilter::create)

    /**
     * The path inside the working tree a conversation-relative `path` points at, or null when it lies
     * outside the folder: the folder itself (""), or a path under it. Without a sub path the prefix is
     * put in front of the path.
     *
     * @param path is the conversation-relative path
     * @return the root-relative path, "" for the folder itself, or null when the path lies outside the folder
     */
    fun toWorkPath(path: String): String? =
        if (subPath.isEmpty()) repoPrefix + path else if (path.isEmpty() || path == subPath.trimEnd('/')) "" else path.takeIf { it.startsWith(subPath) }?.removePrefix(subPath)

    /**
     * The sanitized, root-relative form of a conversation-relative path that lies inside the folder,
     * or null when it escapes (`..`), is absolute or backslashed, carries an empty or dot segment,
     * holds a NUL character, or points at the folder itself.
     *
     * @param path is the conversation-relative path
     * @return the root-relative path, or null when it does not name an entry strictly inside the folder
     */
    fun sanitizePath(path: String): String? {
        // Splitting on '/' turns a leading, trailing or doubled slash into an empty segment. So
        // "/a", "a/" and "a//b" are all rejected, like "./a" and "a/../b".
        if (path.isEmpty() || path.contains('\u0000') || path.contains('\\') ||
            path.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
        // An empty result means the folder itself, which does not count as an entry inside it.
        return toWorkPath(path)?.takeIf { it.isNotEmpty() }
    }

    /**
     * The real path of the folder: the resolved [actualRoot], with the prefix resolved on it when
     * there is one.
     *
     * @param actualRoot is the repository root
     * @return the real folder path, or `null` when it cannot be resolved
     */
    fun resolveReal(actualRoot: Path): Path? = runCatching {
        // toRealPath throws when the path is missing. runCatching turns that, or a missing prefix
        // folder, into null.
        val folder = actualRoot.toRealPath()
        // The prefix is resolved against the real root and then resolved again, so a symlinked
        // prefix folder maps to its real target.
        trimmedPrefix()?.let { folder.resolve(it).toRealPath() } ?: folder
    }.getOrNull()

    /**
     * Resolves a conversation-relative path to a regular file only when it passes the folder's
     * confinement: after sanitizing, the path is resolved through [origin] to its real location, and
     * it must still lie under [real]. Returns `null` when it escapes, is absent, is not a regular
     * file, or cannot be resolved.
     */
    fun resolveInside(origin: Path, relativePath: String, real: Path?): Path? {
        // Without a real folder to confine to, nothing resolves.
        val root = real ?: return null
        val lexical = sanitizePath(relativePath) ?: return null
        // Resolving to the real path follows symlinks, so a link leading outside the folder fails
        // the startsWith check. Path.startsWith compares whole name elements, so "/r/ab" is not
        // under "/r/a".
        return runCatching { origin.resolve(lexical).toRealPath() }.getOrNull()
            ?.takeIf { it.startsWith(root) && Files.isRegularFile(it) }
    }

    /**
     * Maps [conversationPath] by the folder: the sub path goes in front of it, a non-empty prefix
     * comes off it.
     *
     * @return the mapped path, or null when it does not start with the prefix
     */
    fun toGitPath(conversationPath: String): String? = when {
        // With sub path "docs/", "x.md" becomes "docs/x.md".
        subPath.isNotEmpty() -> subPath + conversationPath
        repoPrefix.isEmpty() -> conversationPath
        else -> conversationPath.takeIf { it.startsWith(repoPrefix) }?.removePrefix(repoPrefix)
    }

    /**
     * of("src/", "") keeps the prefix "src/". of("", "docs") and of("", "docs/") both give sub
     * path "docs/".
     */
    companion object {
        /**
         * The folder inside a repository with prefix [prefix] when [requested] is empty; otherwise
         * [requested] read as a folder around repositories, a trailing slash marking the boundary.
         */
        fun of(prefix: String, requested: String): FolderScope =
            if (requested.isEmpty()) FolderScope(prefix) else FolderScope("", "${requested.trimEnd('/')}/")
    }
}
