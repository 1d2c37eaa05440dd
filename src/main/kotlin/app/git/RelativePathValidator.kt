package app.git

/**
 * Reject paths that are not safe relative identities under a validated workspace root.
 */
internal object RelativePathValidator {
    fun isSafeRelativePath(path: String): Boolean {
        if (path.isEmpty()) return false
        if (path.contains('\u0000') || path.contains('\\')) return false
        // Drive-letter forms such as "C:foo" are rejected.
        if (path.length >= 2 && path[0].isAsciiLetter() && path[1] == ':') return false
        // Empty segments reject a leading "/", "a//b" and a trailing "/".
        return path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }

    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
}
