/*
 * Gathers a root's meta-manifests: a repo-tool .repo/manifest.xml with its includes, and top-level
 * .code-workspace files, returning their names and the member paths they declare. The XML manifest
 * is read recursively with a shared visited set and a depth limit, and yields safe relative paths;
 * workspace folders are kept only when they normalize to a strict descendant of root. Both lists
 * come back deduplicated and sorted, so the result does not depend on directory listing order.
 */
package app.git

import com.altatix.git.scope.MetaManifests
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Discover `repo` and VS Code workspace manifests for a root.
 */
internal object RepoManifestScanner {
    /**
     * Workspace files are parsed leniently, accepting Java-style comments and trailing commas.
     */
    private val jsonMapper = JsonMapper
        .builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    fun scanManifests(root: Path): MetaManifests {
        val manifestNames = mutableListOf<String>()
        val members = mutableListOf<Path>()

        val repoRoot = root.resolve(".repo")
        val manifest = repoRoot.resolve("manifest.xml")
        if (Files.isRegularFile(manifest)) {
            manifestNames += ".repo/manifest.xml"
            val manifestsDir = repoRoot.resolve("manifests")
            val visited = mutableSetOf<Path>()
            // A fresh visited set per scan lets include cycles end while each manifest file is
            // parsed at most once.
            for (relativePath in collectManifests(manifest, manifestsDir, visited, depth = 0)) {
                members.add(root.resolve(relativePath))
            }
        }

        val workspaceFiles =
            runCatching {
                // A listing failure yields no workspace files rather than an exception.
                Files.list(root).use { paths ->
                    paths
                        .filter { it.isWorkspaceFile() }
                        .sorted()
                        .toList()
                }
            }.getOrDefault(emptyList())
        for (workspaceFile in workspaceFiles) {
            manifestNames += workspaceFile.fileName.toString()
            for (folderPath in readWorkspaceFolders(workspaceFile)) {
                // An absolute folder path replaces root; for root /w, "sub" gives /w/sub and is
                // kept, while "../x" gives /x and "." gives /w, and both are dropped.
                val resolved = runCatching { root.resolve(folderPath).normalize() }.getOrNull() ?: continue
                if (resolved.startsWith(root) && resolved != root) {
                    members.add(resolved)
                }
            }
        }

        return MetaManifests(
            manifestNames.sorted(),
            members.distinct().sorted(),
        )
    }

    private fun collectManifests(file: Path, manifestsDir: Path, visited: MutableSet<Path>, depth: Int): List<String> {
        // Depths 0 to 8 are parsed, so include chains longer than nine files are cut off.
        if (depth > 8) return emptyList()
        // If the file cannot be resolved, its raw path is tracked instead and the parse below
        // fails, returning nothing.
        val canonical = runCatching { file.toRealPath() }.getOrDefault(file)
        if (!visited.add(canonical)) return emptyList()

        val doc =
            runCatching {
                val dbf = newSecureDocumentBuilderFactory()
                val builder = dbf.newDocumentBuilder()
                builder.parse(file.toFile())
            }.getOrNull() ?: return emptyList()
        val root = doc.documentElement
        val result = mutableListOf<String>()
        val children = root.childNodes
        for (index in 0 until children.length) {
            val node = children.item(index) as? Element ?: continue
            when (node.tagName) {
                "project" -> {
                    // Prefers path over name and reads only direct children of the root element;
                    // for example path="a/b/" with name="x" yields "a/b".
                    val key = listOf("path", "name").firstOrNull { node.hasAttribute(it) } ?: continue
                    val value = node.getAttribute(key).trimEnd('/')
                    if (RelativePathValidator.isSafeRelativePath(value)) result += value
                }
                "include" -> {
                    val include = node.getAttribute("name")
                    if (node.hasAttribute("name") && RelativePathValidator.isSafeRelativePath(include)) {
                        // Includes resolve against the manifests directory, not the including
                        // file's directory, and share visited across the recursion.
                        result += collectManifests(manifestsDir.resolve(include), manifestsDir, visited, depth + 1)
                    }
                }
            }
        }
        return result.distinct().sorted()
    }

    fun readWorkspaceFolders(file: Path): List<String> =
        runCatching {
            val root = jsonMapper.readTree(Files.readString(file))
            // A missing or non-array folders value, non-string path entries and any parse error
            // all give empty or skipped results.
            val folders = root["folders"] ?: return@runCatching emptyList()
            if (!folders.isArray) return@runCatching emptyList()
            folders.mapNotNull { it["path"]?.takeIf { n -> n.isString }?.stringValue() }
        }.getOrDefault(emptyList())

    private fun newSecureDocumentBuilderFactory(): DocumentBuilderFactory {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        // A manifest containing a DOCTYPE fails to parse and so contributes nothing.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        return factory
    }

    /**
     * Symlinked workspace files are excluded because the regular-file check does not follow links.
     */
    private fun Path.isWorkspaceFile(): Boolean =
        fileName.toString().endsWith(".code-workspace") && Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS)
}
