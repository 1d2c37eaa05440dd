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

    /** One topology pass over [path], bounded by [maxDepth] and [budget]. */
    fun scan(
        path: Path,
        maxDepth: Int = 8,
        budget: Int = 15_000,
        walkBelowEnclosing: Boolean = false,
    ): WorkspaceTopology = WorkspaceTopologyScanner.scanBlocking(path, maxDepth, budget, walkBelowEnclosing)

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
