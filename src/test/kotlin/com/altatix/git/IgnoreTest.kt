/*
 * Checks gitignore handling on small trees in a JUnit temp folder, where every helper first
 * asserts that two facades agree: GitIgnores with IgnoreMatcher for single paths and the
 * incremental walk, and GitIgnoreReport with IgnoreScanner for per-rule reports. Expected values
 * therefore hold for both sides.
 */
package com.altatix.git

import app.git.IgnoreMatcher
import app.git.IgnoreScanner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IgnoreTest {
    @TempDir lateinit var tmp: Path

    /**
     * Returns the temp root itself, so a second call adds to the same tree.
     */
    private fun tree(vararg files: Pair<String, String>): Path = tmp.also { root ->
        files.forEach { (path, text) ->
            val file = root.resolve(path)
            Files.createDirectories(file.parent)
            Files.writeString(file, text)
        }
    }

    /** Each path's verdict from both facades, which must agree: ignored, then inside an ignored folder. */
    private fun verdicts(root: Path, vararg paths: String): List<String> {
        val ignores = GitIgnores(root)
        val matcher = IgnoreMatcher(root)
        return paths.map { p ->
            val path = root.resolve(p.removeSuffix("/"))
            val dir = p.endsWith("/")
            val mine = "$p ${ignores.ignored(path, dir)} ${ignores.inIgnoredFolder(path, dir)}"
            assertEquals(mine, "$p ${matcher.isIgnored(path, dir)} ${matcher.isInsideIgnoredDir(path, dir)}")
            mine
        }
    }

    /** Both reports as one text: the data classes of the two parts print alike. */
    private fun report(root: Path, file: String, text: String, tracked: Set<String>, limit: Int = 200_000): String {
        val mine = GitIgnoreReport(root, limit).read(file, text, tracked).toString()
        assertEquals(mine, IgnoreScanner(root, limit).scan(file, text, tracked).toString())
        return mine
    }

    @Test
    fun `a path is ignored by the nearest folder with a verdict, negations re-include, folders hide their contents`() {
        val root = tree(
            ".gitignore" to "*.log\n!keep.log\nbuild/\n",
            "sub/.gitignore" to "!debug.log\n*.txt\n",
            "sub/deep/.gitignore" to "# only a comment\n",
        )
        // sub/debug.log is caught by the root's *.log but re-included by sub's nearer !debug.log.
        // sub/deep/x.log gets no verdict from deep or sub, so the root decides, and sub's *.txt
        // never reaches a.txt. build/ matches folders only, so the file build is kept, while
        // build/x/y.txt is unmatched yet inside an ignored folder.
        assertEquals(
            listOf(
                "a.log true false", "keep.log false false", "sub/debug.log false false", "sub/deep/x.log true false",
                "sub/deep/x.txt true false", "a.txt false false", "build/ true true", "build false false",
                "build/x/y.txt false true", "sub/build/ true true",
            ),
            verdicts(root, "a.log", "keep.log", "sub/debug.log", "sub/deep/x.log", "sub/deep/x.txt", "a.txt",
                "build/", "build", "build/x/y.txt", "sub/build/"),
        )
    }

    @Test
    fun `the root's info exclude applies, and the root gitignore overrides it`() {
        val root = tree(".git/info/exclude" to "*.tmp\nsecret\n", ".gitignore" to "!kept.tmp\n", "sub/.git/info/exclude" to "*.md\n")
        // The exclude rule secret has no slash, so it also hits sub/secret; the sub folder's own
        // info/exclude is not read.
        assertEquals(
            listOf("a.tmp true false", "kept.tmp false false", "sub/secret true false", "sub/a.md false false"),
            verdicts(root, "a.tmp", "kept.tmp", "sub/secret", "sub/a.md"),
        )
    }

    @Test
    fun `the walk stacks answer as the path to root check while entering and leaving folders`() {
        val root = tree(
            ".gitignore" to "*.log\n!keep.log\n",
            "sub/.gitignore" to "!debug.log\n*.txt\n",
            "sub/debug.log" to "", "sub/a.txt" to "", "sub/x/keep.log" to "", "sub/x/y.log" to "",
            "subx/a.txt" to "", "subx/debug.log" to "", "keep.log" to "",
        )
        val ignores = GitIgnores(root)
        val matcher = IgnoreMatcher(root)
        val walk = ignores.Walk()
        val stack = matcher.NodeStack()
        val seen = mutableListOf<String>()
        // Both stacks must be entered before a folder's entries are asked about and left after, in
        // nested order, to match the one-shot ignored call used as the reference.
        fun visit(dir: Path) {
            walk.enter(dir)
            stack.push(dir)
            Files.list(dir).use { it.sorted().toList() }.forEach { entry ->
                val folder = Files.isDirectory(entry)
                val expected = ignores.ignored(entry, folder)
                assertEquals(expected, walk.ignored(entry, folder), "$entry")
                assertEquals(expected, stack.isIgnored(entry, folder), "$entry")
                if (expected) seen += root.relativize(entry).toString()
                if (folder) visit(entry)
            }
            walk.leave()
            stack.pop()
        }
        visit(root)
        // subx/debug.log stays ignored because sub's !debug.log applies only inside sub, not to a
        // name that merely starts with sub.
        assertEquals(listOf("sub/a.txt", "sub/x/y.log", "subx/debug.log"), seen)
    }

    @Test
    fun `a report counts each rule's catches, tracked ignored paths and unflagged usual names`() {
        val root = tree(
            "app/.gitignore" to "", "app/a.log" to "", "app/keep.log" to "", "app/gen/x.txt" to "", "app/gen/y.log" to "",
            "app/src/b.log" to "", "app/src/main.kt" to "", "app/node_modules/lib.js" to "", "app/build/out.txt" to "",
            "app/x.pyc" to "", "app/.env" to "", "app/docs/notes.log" to "", "top.pyc" to "",
        )
        val text = "# build output\n*.log\n!keep.log\n\n/gen/\ndocs/\n!docs/\n"
        val tracked = setOf("app/keep.log", "app/src/tracked.log", "app/gen/z.txt", "app/build/out.txt", "app/.env", "top.log")
        // !docs/ re-includes the folder, so docs/ catches nothing and docs/notes.log counts for
        // *.log, while y.log under /gen/ does not. Tracked ignored paths are relative to app:
        // top.log lies outside it, and app/keep.log is re-included.
        assertEquals(
            "IgnoreReport(rules=[" +
                "IgnoreRuleUse(line=2, pattern=*.log, negation=false, files=3, folders=0, examples=[a.log, docs/notes.log, src/b.log]), " +
                "IgnoreRuleUse(line=3, pattern=!keep.log, negation=true, files=1, folders=0, examples=[keep.log]), " +
                "IgnoreRuleUse(line=5, pattern=/gen/, negation=false, files=0, folders=1, examples=[gen/]), " +
                "IgnoreRuleUse(line=6, pattern=docs/, negation=false, files=0, folders=0, examples=[]), " +
                "IgnoreRuleUse(line=7, pattern=!docs/, negation=true, files=0, folders=1, examples=[docs/])], " +
                "trackedIgnored=[gen/z.txt, src/tracked.log], unignored=[node_modules/, x.pyc], walked=13, partial=false)",
            report(root, "app/.gitignore", text, tracked),
        )
    }

    @Test
    fun `the walk stops at its limit and is partial only when cut`() {
        val root = tree("a.txt" to "", "b.txt" to "", "c/d.txt" to "")
        // The tree has four entries, a.txt, b.txt, c and c/d.txt. A limit of 4 walks them all,
        // while 3 and 2 stop at the limit and mark the report partial.
        assertEquals(listOf("4 false", "3 true", "2 true"), listOf(4, 3, 2).map { limit ->
            report(root, ".gitignore", "*.txt\n", emptySet(), limit).substringAfter("walked=").removeSuffix(")").replace(", partial=", " ")
        })
    }

    @Test
    fun `an escaped trailing space stays in the rule and a folder link is walked as a file`() {
        val root = tree("foo " to "", "real/a.txt" to "")
        Files.createSymbolicLink(root.resolve("link"), root.resolve("real"))
        // The escaped trailing space stays in foo's rule, and the unescaped spaces after *.txt are
        // dropped. The link is walked as a file, so link/ catches nothing and real/a.txt is
        // counted once.
        assertEquals(
            "IgnoreReport(rules=[IgnoreRuleUse(line=1, pattern=foo\\ , negation=false, files=1, folders=0, examples=[foo ]), " +
                "IgnoreRuleUse(line=2, pattern=*.txt, negation=false, files=1, folders=0, examples=[real/a.txt]), " +
                "IgnoreRuleUse(line=3, pattern=link/, negation=false, files=0, folders=0, examples=[])], " +
                "trackedIgnored=[], unignored=[], walked=4, partial=false)",
            report(root, ".gitignore", "foo\\ \n*.txt  \nlink/\n", emptySet()),
        )
    }
}
