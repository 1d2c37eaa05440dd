/*
 * Holds one blame tied to a commit; withCommitName shares the same blames and owners.
 */
package app.git

import com.altatix.git.blame.GitBlame

class CommitBlame(
    val commitName: String,
    val blames: List<GitBlame>,
    val lineOwners: IntArray
) {
    fun withCommitName(value: String): CommitBlame = CommitBlame(value, blames, lineOwners)
}
