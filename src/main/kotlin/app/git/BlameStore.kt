package app.git

import java.nio.file.Path

/**
 * Persists a [CommitBlame], scoped by `workTree` and keyed by a path plus the file's blob id.
 */
interface BlameStore {
    /** The stored blame for [blobId] at [path] in [workTree], or null when there is none. */
    fun read(workTree: Path, path: String, blobId: String): CommitBlame?

    /** Persist [blame] for [path] at [blobId]. */
    fun write(workTree: Path, path: String, blobId: String, blame: CommitBlame)

    companion object {
        /** A store that reads nothing and persists nothing. */
        val noop: BlameStore = object : BlameStore {
            override fun read(workTree: Path, path: String, blobId: String): CommitBlame? = null
            override fun write(workTree: Path, path: String, blobId: String, blame: CommitBlame) = Unit
        }
    }
}
