package example

import com.altatix.git.GitInfoCache
import com.altatix.git.GitRepository
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Opens the repository of the folder given as the argument and prints what a caller looks at
 * first, naming the library call behind each part.
 */
fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath()
    val git = GitRepository.find(folder)
    if (git == null) {
        System.err.println("$folder is not inside a Git repository")
        exitProcess(1)
    }
    git.use { repo ->
        val info = GitInfoCache.read(folder)
        println("GitInfoCache.read: branch=${info.branch} head=${info.head?.take(GitRepository.SHORT)} dirty=${info.dirty}")
        println("  suggested range: ${info.suggestedBase}..${info.suggestedHead} (${info.suggestion})")

        val base = info.suggestedBase?.let(repo::resolve)
        val head = info.suggestedHead?.let(repo::resolve)
        if (base != null && head != null) {
            println("GitRepository.changes(${base.label}, ${head.label}):")
            repo.changes(base, head).forEach { println("  ${it.status} ${it.path}" + (it.oldPath?.let { old -> " (from $old)" } ?: "")) }
        }

        println("GitRepository.commits(\"\", 3):")
        val commits = repo.commits("", 3)
        commits.forEach { c ->
            println("  ${c.sha.take(GitRepository.SHORT)} ${c.author}: ${c.subject}")
            c.files.take(5).forEach { println("    $it") }
            if (c.files.size > 5) println("    ... ${c.files.size - 5} more")
        }

        // Picks the first file, taking those commits in order, whose working-tree text is not
        // null; when there is none, the blame part is skipped.
        val file = commits.flatMap { it.files }.firstOrNull { repo.text(repo.resolve(GitRepository.WORKTREE)!!, it) != null }
        if (file != null) {
            println("GitRepository.blame(\"$file\", 1, 5):")
            repo.blame(file, 1, 5)?.forEach { println("  lines ${it.lines}: ${it.sha?.take(GitRepository.SHORT) ?: "-"} ${it.author ?: ""} ${it.subject}") }
        }
    }
}
