/*
 * Lists three repo kinds, each with a fixed lowercase wire string.
 */
package com.altatix.git.scope

public enum class RepoKind(public val wire: String) {

    STANDALONE("standalone"),

    SUBMODULE("submodule"),

    LINKED_WORKTREE("linked_worktree")
}
