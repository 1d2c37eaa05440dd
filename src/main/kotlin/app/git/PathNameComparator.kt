/*
 * Orders paths by their final name alone, ignoring parent directories.
 */
package app.git

import java.nio.file.Path

class PathNameComparator : Comparator<Path> {
    /**
     * Uses case-sensitive String order, so "Zeta" sorts before "alpha".
     */
    override fun compare(a: Path, b: Path): Int =
        a.fileName.toString().compareTo(b.fileName.toString())
}
