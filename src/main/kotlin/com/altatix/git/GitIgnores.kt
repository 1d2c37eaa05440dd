package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.jgit.ignore.IgnoreNode

/**
 * Tests paths against the git ignore rules that apply while walking the tree.
 *
 * Each directory's rules - `.gitignore` (plus the repository's
 * `.git/info/exclude` at the root) - are parsed once and cached.
 */
class GitIgnores(private val root: Path) {

    /** Wraps a folder's rules so that a folder without any is cached too. */
    private class Rules(val node: IgnoreNode?)

    private val rules = ConcurrentHashMap<Path, Rules>()

    /** Whether `path` - a file, or a folder when [directory] - is ignored. */
    fun ignored(path: Path, directory: Boolean): Boolean {
        // Git consults the rules of the path's own folder first, then each
        // ancestor's; the first rule that is definite about the path decides.
        var dir = path.parent
        /**
         * Only folders inside the root are consulted; the root is checked last, then the loop
         * stops.
         */
        while (dir != null && dir.startsWith(root)) {
            // Patterns are matched relative to the folder that holds them, with '/' separators on
            // every platform.
            rules(dir)?.let { node ->
                node.checkIgnored(dir.relativize(path).toString().replace('\\', '/'), directory)?.let { return it }
            }
            if (dir == root) break
            dir = dir.parent
        }
        /**
         * No rule was definite about the path, so it is kept.
         */
        return false
    }

    /**
     * Whether any folder between the root and [path] is ignored, in which case
     * [path] is ignored along with it.
     */
    fun inIgnoredFolder(path: Path, directory: Boolean): Boolean {
        val relative = root.relativize(path)
        var dir = root
        // A file's own name is skipped, since only folders count here. For example, root/a/b/c.txt
        // checks a and a/b, and the folder a/b checks the same two.
        for (i in 0 until if (directory) relative.nameCount else relative.nameCount - 1) {
            dir = dir.resolve(relative.getName(i))
            if (ignored(dir, directory = true)) return true
        }
        return false
    }

    /** Drops the cached rules so that they are read again. */
    fun forget() = rules.clear()

    /**
     * The map cannot hold null, so the wrapper lets a folder without rules be cached and not read
     * again.
     */
    private fun rules(dir: Path): IgnoreNode? = rules.computeIfAbsent(dir) { Rules(read(it)) }.node

    private fun read(dir: Path): IgnoreNode? {
        // At the root, info/exclude is parsed before .gitignore into the same node, so .gitignore wins.
        val files = listOf(if (dir == root) dir.resolve(".git/info/exclude") else null, dir.resolve(".gitignore"))
            .filterNotNull()
            .filter { Files.isRegularFile(it) }
        if (files.isEmpty()) return null
        val node = IgnoreNode()
        // A file that fails to read is skipped; rules parsed before the failure stay.
        files.forEach { file ->
            runCatching { Files.newInputStream(file).use(node::parse) }
        }
        return node
    }

    /**
     * One walk's view of the ignore rules, as git keeps them: only the rules of
     * the entered folders - not every ignore file in the repository.
     */
    inner class Walk {
        private val entered = ArrayList<Pair<String, IgnoreNode?>>()

        /** Adds a folder's rules, read once and cached for every later walk. */
        fun enter(dir: Path) {
            val prefix = dir.toString()
            // The trailing separator keeps /repo/a from matching /repo/ab/x.
            entered += (if (prefix.endsWith(dir.fileSystem.separator)) prefix else prefix + dir.fileSystem.separator) to rules(dir)
        }

        /** Drops the rules of the folder entered last. */
        fun leave() {
            // Calls must pair with enter; leaving with nothing entered throws.
            entered.removeAt(entered.lastIndex)
        }

        /** The latest rule that is clear about the path decides, as in git. */
        fun ignored(path: Path, directory: Boolean): Boolean {
            val full = path.toString()
            // Newest first, so the deepest entered folder's rules win.
            for (i in entered.indices.reversed()) {
                val (prefix, node) = entered[i]
                node ?: continue
                if (full.startsWith(prefix)) {
                    node.checkIgnored(full.substring(prefix.length).replace('\\', '/'), directory)?.let { return it }
                }
            }
            return false
        }
    }
}
