package com.altatix.git.blame

/**
 * A file's blame, ready for lookup: the [GitBlame] entries and a per-line index into them
 * (`lines[i]` is the index of the entry blaming line `i + 1`). NONE is the shared empty result.
 */
data class GitLineBlame(
    val commits: List<GitBlame> = emptyList(),
    val lines: List<Int> = emptyList(),
) {
    companion object {
        val NONE = GitLineBlame()

        /**
         * Expands the entries into a per-line lookup. Line numbers outside the table are skipped;
         * lines no entry names keep index 0.
         */
        fun indexByLine(commits: List<GitBlame>): GitLineBlame {
            // One slot per blamed line across all entries: entries of 2 and 3 lines give a 5-slot
            // table.
            val indexed = IntArray(commits.sumOf { it.lines.size })
            // If two entries name the same line, the later entry's index wins.
            commits.forEachIndexed { index, commit ->
                commit.lines.forEach { line -> if (line in 1..indexed.size) indexed[line - 1] = index }
            }
            return GitLineBlame(commits, indexed.toList())
        }
    }
}
