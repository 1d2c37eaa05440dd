package app.git

import com.altatix.git.ignore.IgnoreReport
import com.altatix.git.ignore.IgnoreRuleUse
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import org.eclipse.jgit.ignore.FastIgnoreRule

/**
 * Scans a real directory tree and runs every `.gitignore` rule against the real on-disk shape.
 *
 * Matching uses [FastIgnoreRule].
 *
 * Two jobs:
 * - For each rule, count how many files and folders it hits, and keep a few example paths.
 * - Walk the tree and report files that match NONE of the rules but with names that look generated,
 *   dependency-installed, or secret. Those not in the known set are candidates for a new rule.
 *
 * Reading the working tree never writes to it, and is bounded by [maxEntries].
 */
class IgnoreScanner(private val root: Path, private val maxEntries: Int = 200_000) {

    private class RuleEntry(val lineNumber: Int, val pattern: String, val rule: FastIgnoreRule)

    private class RuleCounts {
        var files = 0
            private set
        var folders = 0
            private set
        val names = ArrayList<String>()

        fun record(path: String, isDir: Boolean) {
            if (isDir) folders++ else files++
            if (names.size < 200) names.add(if (isDir) "$path/" else path)
        }
    }

    /**
     * Builds a [IgnoreReport] for the .gitignore at [relPath] whose text is [content], checked
     * against the [known] repository paths.
     */
    fun scan(relPath: String, content: String, known: Set<String>): IgnoreReport {
        // Yields "" for a root ".gitignore" and "a/b" for "a/b/.gitignore"; "" selects the
        // repository root throughout.
        val dir = relPath.substringBeforeLast('/', "")
        val dirPath = if (dir.isEmpty()) root else root.resolve(dir)

        val rules = ArrayList<RuleEntry>()
        content.lines().forEachIndexed { i, raw ->
            val line = stripTrailingSpaces(raw)
            if (line.isNotBlank() && !line.startsWith("#")) {
                // Lines that FastIgnoreRule rejects, or that parse to an empty rule, are dropped,
                // but the line number still counts every line, comments included.
                runCatching { FastIgnoreRule(line) }
                    .getOrNull()
                    ?.takeIf { !it.isEmpty }
                    ?.let { rules += RuleEntry(i + 1, line, it) }
            }
        }

        // RuleEntry keys use identity, so a repeated pattern keeps its own counter. Since the last
        // match wins, the earlier duplicate always stays at zero.
        val counts = HashMap<RuleEntry, RuleCounts>(rules.size * 2)
        rules.forEach { counts[it] = RuleCounts() }
        // Every ancestor directory of a known path, built only when a candidate directory needs it.
        val knownWithDirs = lazy { known.expandAncestors() }

        val unignored = ArrayList<String>()
        var visited = 0
        var truncated = false

        val queue = ArrayDeque<Path>().apply { add(dirPath) }
        while (queue.isNotEmpty() && !truncated) {
            val current = queue.removeFirst()

            val children =
                runCatching {
                        // An unreadable or missing directory is treated as empty rather than
                        // aborting the scan.
                        Files.newDirectoryStream(current).use { stream -> stream.toList() }
                    }
                    .getOrElse { emptyList() }

            // The stream order is unspecified, so sorting keeps the report and the truncation
            // point the same between runs.
            for (child in children.sortedWith(PathNameComparator())) {
                if (visited >= maxEntries) {
                    truncated = true
                    break
                }
                // The count is taken before the .git skip, so skipped .git entries still use up
                // maxEntries.
                visited++

                val name = child.fileName.toString()
                // With NOFOLLOW_LINKS, a symlink to a directory counts as a file and is never
                // descended, so link cycles cannot loop.
                val isDir = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)

                // Skip .git directories.
                if (isDir && name == ".git") continue

                // Relative to the .gitignore's own directory, because its patterns are anchored
                // there. Backslashes are normalised for Windows paths.
                val entryRel = dirPath.relativize(child).toString().replace('\\', '/')
                val match = rules.lastMatchOrNull(entryRel, isDir)
                match?.let { counts.getValue(it).record(entryRel, isDir) }

                when {
                    // An entry ignored by a positive rule is not descended, so its contents are
                    // never counted or flagged.
                    match?.rule?.result == true -> continue // matched by a positive rule
                    match == null -> {
                        val candidate =
                            name in IGNORED_DIRS || (!isDir && IGNORED_SUFFIXES.any(name::endsWith))
                        if (candidate) {
                            // Repository-relative, to compare against known.
                            val full = if (dir.isEmpty()) entryRel else "$dir/$entryRel"

                            val tracked =
                                if (isDir) full in known || full in knownWithDirs.value
                                else full in known

                            if (!tracked) unignored += if (isDir) "$entryRel/" else entryRel
                            // A flagged candidate is not descended either.
                            continue
                        }
                        if (isDir) queue.addLast(child)
                    }
                    // Matched, and this rule is negation: descend so their files can be re-included.
                    else -> if (isDir) queue.addLast(child)
                }
            }
        }

        // Known paths under this directory that the rules ignore.
        val trackedIgnored =
            known
                .asSequence()
                .filter { it.isUnder(dir) }
                .map { it.relativeTo(dir) }
                .filter { it.isIgnoredBy(rules) }
                .sorted()
                .toList()

        // Rule usage is reported in file order, one entry per parsed rule.
        return IgnoreReport(
            rules.map { rule ->
                val c = counts.getValue(rule)
                IgnoreRuleUse(rule.lineNumber, rule.pattern, rule.rule.negation, c.files, c.folders, c.names)
            },
            trackedIgnored,
            unignored,
            visited,
            truncated,
        )
    }

    companion object {
        // Names almost never checked in, and almost always generated — build output, dependencies,
        // IDE caches, or secrets. A repository whose .gitignore never mentions them gets flagged.
        private val IGNORED_DIRS = setOf(
            "node_modules", "build", "dist", "target", "out", ".gradle",
            ".idea", ".vscode", "__pycache__", ".venv", "venv", ".next",
            ".nuxt", "coverage", ".terraform", ".pytest_cache", ".mypy_cache",
            ".turbo", ".parcel-cache", "DerivedData", "Pods", ".DS_Store", ".env"
        )
        /**
         * Checked only against files. Directories use IGNORED_DIRS.
         */
        private val IGNORED_SUFFIXES = listOf(".log", ".pyc", ".class", ".iml")

        // Every directory ancestor of a path, so a directory holding known paths counts as known.
        private fun Set<String>.expandAncestors(): Set<String> {
            // For "a/b/c.txt", this adds "a" and "a/b".
            val out = HashSet<String>(size)
            for (p in this) {
                var idx = p.indexOf('/')
                while (idx > 0) {
                    out += p.substring(0, idx)
                    idx = p.indexOf('/', idx + 1)
                }
            }
            return out
        }

        private fun stripTrailingSpaces(line: String): String {
            var end = line.length
            // A trailing space stays if an odd number of backslashes precedes it, because it is
            // escaped. "foo" plus one backslash plus a space keeps the space. With two
            // backslashes, the space is removed.
            while (end > 0 && line[end - 1] == ' ') {
                var bs = 0
                var i = end - 2
                while (i >= 0 && line[i] == '\\') { bs++; i-- }
                if (bs % 2 == 1) break
                end--
            }
            return line.substring(0, end)
        }

        // The last match wins, with negation supported (a later negation re-includes).
        private fun List<RuleEntry>.lastMatchOrNull(relPath: String, isDir: Boolean): RuleEntry? =
            asReversed().firstOrNull { it.rule.isMatch(relPath, isDir, true) }

        /**
         * The "/" suffix stops "ab/x" from counting as under "a".
         */
        private fun String.isUnder(dir: String): Boolean = dir.isEmpty() || startsWith("$dir/")

        private fun String.relativeTo(dir: String): String =
            if (dir.isEmpty()) this else removePrefix("$dir/")

        // True when some rule targets this path directly. Checks each directory prefix too, so
        // `build/out/x.jar` counts as ignored when the user wrote `build/`.
        private fun String.isIgnoredBy(rules: List<RuleEntry>): Boolean {
            val parts = split('/')
            for (i in 1 until parts.size) {
                val dirPrefix = parts.take(i).joinToString("/")
                if (rules.lastMatchOrNull(dirPrefix, true)?.rule?.result == true) return true
            }
            return rules.lastMatchOrNull(this, false)?.rule?.result == true
        }
    }
}
