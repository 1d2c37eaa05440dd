/*
 * Builds throwaway JGit repositories: write puts files on disk, and commit stages every addition,
 * edit and deletion, then commits with one fixed identity and an ever-later time.
 */
package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.revwalk.RevCommit

/** A repository made with JGit in [dir] on branch `main`, for the tests to commit into. */
class TestRepo(val dir: Path) : AutoCloseable {
    val git: Git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()
    /**
     * Read as epoch seconds and advanced once per commit, so commit times strictly increase.
     */
    private var clock = 1_700_000_000L

    fun write(path: String, text: String): TestRepo = apply {
        val file = dir.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    fun commit(message: String, vararg files: Pair<String, String>): RevCommit {
        files.forEach { (path, text) -> write(path, text) }
        // Adding "." stages new and changed files; the update pass after it stages removals of
        // tracked files deleted on disk.
        git.add().addFilepattern(".").call()
        git.add().addFilepattern(".").setUpdate(true).call()
        val who = PersonIdent("Ann", "ann@example.com", java.time.Instant.ofEpochSecond(clock++), java.time.ZoneOffset.UTC)
        return git.commit().setMessage(message).setAuthor(who).setCommitter(who).call()
    }

    override fun close() = git.close()
}
