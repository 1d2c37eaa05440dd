/*
 * Maps each 1-based line number to the index of the commit in commits that blamed it.
 */
package com.altatix.git

data class GitLineBlame(
    val commits: List<GitBlame> = emptyList(),
    val lines: List<Int> = emptyList(),
) {
    companion object {
        val NONE = GitLineBlame()

        fun of(blamed: List<GitBlame>): GitLineBlame {
            val lines = IntArray(blamed.sumOf { it.lines.size })
            blamed.forEachIndexed { index, commit ->
                commit.lines.forEach { line ->
                    if (line in 1..lines.size) lines[line - 1] = index
                }
            }
            return GitLineBlame(blamed, lines.toList())
        }
    }
}
