package app.git

import java.nio.file.Path

/**
 * Persists a [CommitBlame], scoped by `gitDir` and keyed by a scope plus the [CommitBlame.commitName].
 */
interface BlameStore {
    /** The stored blame for [commitName] at [scope] in [gitDir], or null when there is none. */
    fun read(gitDir: Path, scope: String, commitName: String): CommitBlame?

    /** Persist [blame] for [scope] at [commitName]. */
    fun write(gitDir: Path, scope: String, commitName: String, blame: CommitBlame)

    companion object {
        /** A store that reads nothing and persists nothing. */
        val noop: BlameStore = object : BlameStore {
            override fun read(gitDir: Path, scope: String, commitName: String): CommitBlame? = null
            override fun write(gitDir: Path, scope: String, commitName: String, blame: CommitBlame) = Unit
        }
    }
}
