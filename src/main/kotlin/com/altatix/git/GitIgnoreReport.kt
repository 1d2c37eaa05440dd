/*
 * Reports how the rules of one ignore file apply to the tree beneath that file's folder. The
 * file's text is parsed into rules. Entries are then walked breadth-first, up to a cap on the
 * number visited, and each entry is credited to the last rule that matches it. Entries that no
 * rule covers but whose names are commonly ignored are listed, unless a tracked path lies at or
 * under them. Tracked paths that the rules ignore are listed separately.
 */
package com.altatix.git

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import org.eclipse.jgit.ignore.FastIgnoreRule

class GitIgnoreReport(
    private val root: Path,
    private val limit: Int = LIMIT,
) {
    fun read(
        file: String,
        text: String,
        tracked: Set<String>,
    ): IgnoreReport {
        // The folder of the ignore file, relative to root, or empty at root level; for example,
        // "a/b/.gitignore" gives "a/b".
        val base = file.substringBeforeLast('/', "")
        val dir = if (base.isEmpty()) root else root.resolve(base)
        val rules = text.lines()
            .mapIndexedNotNull { index, raw ->
                val line = raw.trimEnd().let { if (it.endsWith('\\') && it.length < raw.length) "$it " else it }
                if (line.isBlank() || line.startsWith("#")) return@mapIndexedNotNull null
                // Lines the parser rejects and rules that come out empty are dropped, while the
                // kept rules keep their 1-based line numbers.
                runCatching { Rule(index + 1, line, FastIgnoreRule(line)) }.getOrNull()
                    ?.takeIf { !it.rule.isEmpty }
            }
        val counts = rules.associateWith { Counter() }
        var walked = 0
        val unignored = mutableListOf<String>()
        val queue = ArrayDeque<Path>()
        queue.add(dir)
        // walked counts every entry visited, across all folders.
        while (queue.isNotEmpty() && walked <= limit) {
            val folder = queue.removeFirst()
            // An unreadable folder yields no entries, and sorting by name makes the walk order and
            // the examples repeatable.
            val entries = runCatching { Files.newDirectoryStream(folder).use(Iterable<Path>::toList) }
                .getOrDefault(emptyList()).sortedBy { it.fileName.toString() }
            for (entry in entries) {
                // The entry that takes walked past limit is counted but not handled, so walked >
                // limit marks a cut-short walk.
                if (walked++ >= limit) break
                val name = entry.fileName.toString()
                // Symbolic links count as non-folders, so they are never followed.
                val directory = Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
                if (directory && name == ".git") continue
                val relative = dir.relativize(entry).toString().replace('\\', '/')
                val decided = rules.deciding(relative, directory)
                decided?.let { counts.getValue(it).add(relative, directory) }
                // A deciding negation rule has result false, so that entry counts as not ignored.
                val ignored = decided?.rule?.result == true
                if (!ignored) {
                    // Commonly ignored paths that no rule covers; reported unless git tracks them.
                    val fallback = decided == null &&
                        (name in USUALLY_IGNORED || (!directory && USUALLY_IGNORED_FILES.any(name::endsWith)))
                    if (fallback) {
                        val prefix = if (base.isEmpty()) relative else "$base/$relative"
                        // Tracked paths are relative to root, hence the base prefix.
                        if (tracked.none { it == prefix || it.startsWith("$prefix/") }) {
                            unignored += if (directory) "$relative/" else relative
                        }
                    } else if (directory) {
                        // Only folders that are neither ignored nor reported get queued, so
                        // nothing inside an ignored folder is visited or counted.
                        queue.add(entry)
                    }
                }
            }
        }
        // Only tracked paths under base are checked, after being made relative to the ignore
        // file's folder.
        val trackedIgnored = tracked.asSequence()
            .filter { base.isEmpty() || it.startsWith("$base/") }
            .map { if (base.isEmpty()) it else it.removePrefix("$base/") }
            .filter { rules.ignoredByRules(it) }
            .sorted()
            .toList()
        // The visited count is capped at limit, and the final flag tells whether the walk stopped
        // early.
        return IgnoreReport(
            rules.map { rule ->
                val count = counts.getValue(rule)
                IgnoreRuleUse(
                    rule.line,
                    rule.text,
                    rule.rule.negation,
                    count.files,
                    count.folders,
                    count.examples,
                )
            },
            trackedIgnored,
            unignored,
            walked.coerceAtMost(limit),
            walked > limit,
        )
    }

    /**
     * The last matching rule wins, so a later negation overrides an earlier ignore.
     */
    private fun List<Rule>.deciding(path: String, directory: Boolean): Rule? =
        lastOrNull { it.rule.isMatch(path, directory, true) }

    // A path is ignored when one of its parent directories or the path itself is ignored.
    private fun List<Rule>.ignoredByRules(path: String): Boolean {
        val parts = path.split('/')
        // For "a/b/c.txt", "a" and "a/b" are checked as folders before the file itself.
        for (i in 1 until parts.size) {
            val rule = deciding(parts.take(i).joinToString("/"), true)
            if (rule?.rule?.result == true) return true
        }
        return deciding(path, false)?.rule?.result == true
    }

    private class Rule(
        val line: Int,
        val text: String,
        val rule: FastIgnoreRule,
    )

    private class Counter {
        var files: Int = 0
        var folders: Int = 0
        val examples = mutableListOf<String>()
        fun add(
            path: String,
            directory: Boolean,
        ) {
            if (directory) {
                folders++
            } else {
                files++
            }
            // Counts keep growing, but at most EXAMPLES paths are kept.
            if (examples.size < EXAMPLES) examples += if (directory) "$path/" else path
        }
    }

    private companion object {
        const val LIMIT = 200_000
        const val EXAMPLES = 200
        val USUALLY_IGNORED = setOf(
            "node_modules",
            "build",
            "dist",
            "target",
            "out",
            ".gradle",
            ".idea",
            ".vscode",
            "__pycache__",
            ".venv",
            "venv",
            ".next",
            ".nuxt",
            "coverage",
            ".terraform",
            ".pytest_cache",
            ".mypy_cache",
            ".turbo",
            ".parcel-cache",
            "DerivedData",
            "Pods",
            ".DS_Store",
            ".env",
        )
        /**
         * Suffixes are matched only against file names, never folders.
         */
        val USUALLY_IGNORED_FILES = listOf(".log", ".pyc", ".class", ".iml")
    }
}
