package app.git

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.ignore.IgnoreNode

/*Answers .gitignore questions for paths in the working tree under the repository [root].*/
class IgnoreMatcher(private val root: Path) {
    /**
     * Caches JGit IgnoreNodes by directory Path. ConcurrentHashMap keeps the cache safe for
     * concurrent use.
     */
    private val nodeCache = ConcurrentHashMap<Path, NodeHolder>()

    /** Null = no .gitignore files found in this directory (cached to avoid repeated I/O). */
    private class NodeHolder(val node: IgnoreNode?)

    /**
     * ConcurrentHashMap cannot store null, so NodeHolder wraps it. This lets "no .gitignore here"
     * be cached as well.
     */
    private fun nodeFor(path: Path): IgnoreNode? =
        nodeCache.computeIfAbsent(path) { NodeHolder(loadNode(it)) }.node

    /**
     * Parses a directory's own .gitignore. For the repo root, also parses .git/info/exclude.
     *
     * Returns null when no .gitignore files exist in this directory — the caller skips it.
     * JGit's IgnoreNode.checkIgnored returns Boolean? so null also means "recurse up".
     *
     * Files that can't be read are skipped.
     */
    private fun loadNode(path: Path): IgnoreNode? {
        // For the repo root, parse .git/info/exclude before .gitignore, so the .gitignore rules
        // come later and win (last match wins).
        val candidates = listOfNotNull(
            if (path == root) path.resolve(".git/info/exclude") else null,
            path.resolve(".gitignore"),
        ).filter { Files.isRegularFile(it) }

        if (candidates.isEmpty()) return null

        val node = IgnoreNode()
        candidates.forEach { file ->
            runCatching { Files.newInputStream(file).use { node.parse(it) } }
        }
        return node
    }

    /**
     * Returns true if the path is ignored by .gitignore rules in any ancestor directory up to root.
     * The nearest ancestor whose rules give a verdict decides; each directory's file is loaded
     * on its own.
     */
    fun isIgnored(path: Path, isDir: Boolean): Boolean {
        // Starts at the parent, because a directory's own .gitignore never applies to the
        // directory itself.
        var current = path.parent

        /**
         * Walk up while still under root, and stop once root itself has been checked.
         */
        while (current != null && current.startsWith(root)) {
            // Relative to current, since each node's patterns are anchored at its own directory.
            val isIgnored = nodeFor(current)?.checkIgnored(
                current.relativize(path).toString().replace('\\', '/'),
                isDir,
            )
            if (isIgnored != null) return isIgnored
            if (current == root) break
            current = current.parent
        }
        // No directory gave a verdict, so the path is not ignored.
        return false
    }

    /**
     * Returns true if any directory below root on the way to [path] is ignored; for a directory,
     * [path] itself is checked too.
     */
    fun isInsideIgnoredDir(path: Path, isDir: Boolean): Boolean {
        // The root itself and paths outside it are never inside an ignored directory.
        if (!path.startsWith(root) || path == root) return false
        val rel = root.relativize(path)
        var cur = root
        // A directory checks all its components, itself included; a file stops before its own
        // name.
        val limit = rel.nameCount - (if (isDir) 0 else 1)
        for (i in 0 until limit) {
            cur = cur.resolve(rel.getName(i))
            if (isIgnored(cur, true)) return true
        }
        return false
    }

    /** Clears the node cache. */
    fun clearCache() {
        // Call this after any .gitignore or exclude file changes. Otherwise, stale or
        // cached-absent nodes keep answering.
        nodeCache.clear()
    }

    /**
     * Incremental path-stack tracker for depth-first walks of the working tree.
     *
     * Maintains a stack of (directory-prefix, IgnoreNode?) entries as [push]/[pop] are called,
     * mirroring the depth-first directory structure. [isIgnored] consults the stack (innermost
     * first) instead of walking path-to-root on disk.
     *
     * Uses the same [nodeFor] cache. NOT thread-safe — single-traversal use only.
     * Entries without a node are skipped.
     */
    inner class NodeStack {
        private val entries = ArrayList<Pair<String, IgnoreNode?>>()

        // Directory paths are compared by string prefix. The trailing separator prevents /a/b
        // from matching /a/bc: "/a/bc/x" doesn't startWith "/a/b/".
        fun push(path: Path) {
            val pathStr = path.toString()
            // A path such as a filesystem root already ends with the separator, so none is added.
            val dirKey = if (pathStr.endsWith(path.fileSystem.separator)) pathStr
                         else pathStr + path.fileSystem.separator
            entries += dirKey to nodeFor(path)
        }

        fun pop() {
            // Must pair with a push. Popping an empty stack throws.
            entries.removeAt(entries.lastIndex)
        }

        // Check innermost (most recently pushed) first — same nearest-ancestor-wins order
        // as IgnoreMatcher's path-to-root loop.
        fun isIgnored(path: Path, isDir: Boolean): Boolean {
            val pathStr = path.toString()
            for (i in entries.indices.reversed()) {
                val (dirKey, node) = entries[i]
                if (node == null) continue
                // Matching is by string prefix, so paths must have the same form, absolute or
                // relative, as those pushed.
                if (!pathStr.startsWith(dirKey)) continue
                // relative path uses forward slash with no leading separator — same as
                // current.relativize(path).toString().replace('\\', '/') in IgnoreMatcher.isIgnored
                val relative = pathStr.substring(dirKey.length).replace('\\', '/')
                // A null verdict falls through to the next outer directory.
                node.checkIgnored(relative, isDir)?.let { return it }
            }
            return false
        }
    }
}
