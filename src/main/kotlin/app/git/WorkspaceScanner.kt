package app.git

import com.altatix.git.scope.WorkspaceTopology
import com.altatix.git.scope.WorkspaceTopologyScanner
import java.nio.file.Path

/** Thin adapter over [WorkspaceTopologyScanner]. */
object WorkspaceScanner {
    /** Child directory names of the topology scanned at [path], bounded by [depth]. */
    fun listDirs(
        path: Path,
        depth: Int = 8,
    ): List<String> = scan(path, depth).dirs

    /** One topology pass over [path], bounded by [maxRepos] and [timeoutMs]. */
    fun scan(
        path: Path,
        maxRepos: Int = 8,
        timeoutMs: Int = 15_000,
        includeTrace: Boolean = false,
    ): WorkspaceTopology = WorkspaceTopologyScanner.scanBlocking(path, maxRepos, timeoutMs, includeTrace)

    /** Last segment of [relOrBase], or the base dir's own name when [relOrBase] is empty. */
    fun segmentOf(
        base: Path,
        relOrBase: String,
    ): String =
        if (relOrBase.isEmpty()) {
            // A root path has no file name, so this yields an empty string rather than null.
            base.fileName?.toString().orEmpty()
        } else {
            // Only '/' separates segments: "a/b/c" gives "c", and a name with no '/' is returned
            // whole.
            relOrBase.substringAfterLast('/')
        }
}
