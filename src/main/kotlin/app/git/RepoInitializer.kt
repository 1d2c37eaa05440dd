package app.git

import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.util.SystemReader

object RepoInitializer {

    /** Initializes a git repo at [path]. Returns true if created, false if already inside a repo. */
    fun initRepo(path: Path): Boolean {
        // This throws if the path does not exist and resolves symlinks first.
        val folder = path.toRealPath()
        // The search walks upward, so any enclosing repo counts as already inside one.
        return if (FileRepositoryBuilder().readEnvironment().findGitDir(folder.toFile()).gitDir != null) {
            false
        } else {
            Git.init().setDirectory(folder.toFile()).setInitialBranch(defaultBranch()).call().close()
            true
        }
    }

    /**
     * Reads `init.defaultBranch` from the user's git config, falling back to `main`
     * when it is unset, blank or cannot be read.
     */
    private fun defaultBranch(): String =
        runCatching { SystemReader.getInstance().userConfig.getString("init", null, "defaultBranch") }
            .getOrNull()
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: "main"
}
