/*
 * Turns git remote URLs into a lowercased `host/path` key and reads the origin URL and submodule
 * entries from git config files with jgit's `Config` parser. `normalizeRepoUrl` is the base step:
 * `resolveRelativeUrl` splits its output into segments, applies `./` and `../`, then normalizes
 * again. Both file readers go through `readConfig`, so a missing or unparsable file gives null or
 * an empty map.
 */
package app.git

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.transport.URIish

/** Parsing of raw git metadata files (via jgit): repo-URL normalization and the repo config (origin URL, submodules). */
object GitConfigReader {

    /** Normalizes a remote URL to `host/path` (lowercased host, no trailing `.git`), or the bare path without a host. */
    fun normalizeRepoUrl(rawUrl: String): String? {
        val uri = runCatching { URIish(rawUrl) }.getOrNull() ?: return null
        val path = uri.path.orEmpty().trimEnd('/').removeSuffix(".git").trimEnd('/')
        val host = uri.host?.takeIf { it.isNotEmpty() }
        return if (host != null) "${host.lowercase()}/${path.trimStart('/')}" else path.ifEmpty { null }
    }

    /** Resolves a `./` or `../` relative URL against the containing repository's origin URL. */
    fun resolveRelativeUrl(spec: String, containingOriginUrl: String?): String? {
        if (!spec.startsWith("./") && !spec.startsWith("../")) return normalizeRepoUrl(spec)
        containingOriginUrl ?: return null
        val containingNormalized = normalizeRepoUrl(containingOriginUrl) ?: return null
        val parts = containingNormalized.split('/').toMutableList()
        // For example, origin "github.com/org/app" with "../lib" pops "app" and adds "lib", giving
        // "github.com/org/lib"; empty and "." segments are skipped.
        for (part in spec.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull() ?: return null
                else -> parts.add(part)
            }
        }
        val resolvedRaw = parts.joinToString("/")
        // If the joined text does not parse as a URL, it is returned unnormalized.
        return normalizeRepoUrl(resolvedRaw) ?: resolvedRaw
    }

    fun readOriginUrl(gitDir: Path): String? {
        val config = readConfig(gitDir.resolve("config")) ?: return null
        return config.getString("remote", "origin", "url")?.takeIf { it.isNotBlank() }
    }

    fun readSubmodules(worktree: Path): Map<String, String> {
        val config = readConfig(worktree.resolve(".gitmodules")) ?: return emptyMap()
        return config.getSubsections("submodule")
            .mapNotNull { subsection ->
                val path = config.getString("submodule", subsection, "path")?.trimEnd('/')?.takeIf { it.isNotEmpty() }
                val url = config.getString("submodule", subsection, "url")?.takeIf { it.isNotBlank() }
                // Entries lacking a path or url are dropped; the result is sorted by path and a
                // duplicate path keeps its last url.
                if (path != null && url != null) path to url else null
            }
            .toMap(sortedMapOf())
    }

    private fun readConfig(file: Path): Config? {
        if (!Files.isRegularFile(file)) return null
        // Read or parse failures become null rather than throwing.
        return runCatching { Config().apply { fromText(Files.readString(file)) } }.getOrNull()
    }
}
