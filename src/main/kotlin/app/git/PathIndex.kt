/*
 * Maps a path to the deepest registered path that contains it, using a trie keyed by
 * slash-separated segments. build walks each registered path's segments, creating nodes as needed,
 * and stores the trimmed path on the final node; lookup walks the query's segments from the root
 * and keeps the last stored value it passes.
 */
package app.git

/** Longest-prefix index from a slash-separated path to the deepest registered path that contains it. */
class PathIndex private constructor(private val root: Node) {
  /** Returns the deepest registered prefix of [path], or null when none matches. */
  fun lookup(path: String): String? {
    // Starting from the root value means a registered "" or "/" matches any path when nothing
    // deeper does.
    var best: String? = root.value
    var node: Node? = root
    var pos = 0
    while (pos < path.length && node != null) {
      val slash = path.indexOf('/', pos)
      val next = if (slash < 0) path.length else slash
      if (next > pos) {
        node = node.children[path.substring(pos, next)]
        if (node != null) {
          node.value?.let { best = it }
        }
      }
      if (slash < 0) break
      pos = slash + 1
    }
    return best
  }

  private class Node(
    var value: String? = null,
    val children: MutableMap<String, Node> = HashMap(),
  )

  companion object {
    private val EMPTY: PathIndex = PathIndex(Node())

    fun empty(): PathIndex = EMPTY

    fun build(paths: Collection<String>): PathIndex {
      if (paths.isEmpty()) return empty()
      val root = Node()
      for (path in paths) {
        val trimmed = path.trimEnd('/')
        if (trimmed.isEmpty()) {
          root.value = ""
          continue
        }
        var node = root
        for (segment in trimmed.split('/')) {
          if (segment.isEmpty()) continue
          node = node.children.getOrPut(segment) { Node() }
        }
        node.value = trimmed
      }
      return PathIndex(root)
    }
  }
}
