/*
 * Converts a file's blame to and from a deflate-compressed binary record. encode writes a format
 * byte, the head, each commit's fields, then the per-line commit indices as runs. decode reads the
 * same fields in the same order, checks every count against a cap, and returns null instead of
 * throwing on any bad input. Per-commit line lists are not stored, so decoded commits carry empty
 * lists.
 */
package com.altatix.git

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

object BlameCodec {

    /**
     * decode rejects any record whose first byte differs from this value.
     */
    private const val FORMAT = 1

    /**
     * 16 shl 20 is 16,777,216 bytes, the largest text length decode accepts.
     */
    private const val MAX_TEXT = 16 shl 20

    private const val MAX_COMMITS = 1_000_000

    private const val MAX_LINES = 50_000_000

    fun encode(blame: GitFileBlame): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(DeflaterOutputStream(bytes)).use { out ->
            out.writeByte(FORMAT)
            out.text(blame.head)
            out.writeInt(blame.commits.size)
            blame.commits.forEach { commit ->
                out.text(commit.sha.orEmpty())
                // The presence flag lets decode tell a null author from an empty one.
                out.writeBoolean(commit.author != null)
                commit.author?.let { out.text(it) }
                // A null time is stored as -1, and decode maps any negative value back to null.
                out.writeLong(commit.time ?: -1L)
                out.text(commit.subject)
                out.text(commit.body)
            }
            out.writeInt(blame.lines.size)
            var at = 0
            // Run-length encoded: commit index, then the number of lines it covers.
            while (at < blame.lines.size) {
                var end = at
                // The loop extends the run while indices repeat. For lines [0, 0, 2] it writes the
                // pairs (0, 2) and then (2, 1).
                while (end < blame.lines.size && blame.lines[end] == blame.lines[at]) end++
                out.writeInt(blame.lines[at])
                out.writeInt(end - at)
                at = end
            }
        }
        return bytes.toByteArray()
    }

    // Null on anything malformed or unrecognized.
    fun decode(bytes: ByteArray): GitFileBlame? = runCatching {
        DataInputStream(InflaterInputStream(bytes.inputStream())).use { input ->
            if (input.readUnsignedByte() != FORMAT) return null
            val head = input.text()
            val commits = List(input.readCount(MAX_COMMITS)) {
                val sha = input.text()
                val author = if (input.readBoolean()) input.text() else null
                val time = input.readLong().takeIf { it >= 0 }
                val subject = input.text()
                val body = input.text()
                GitBlame(sha, author, time, subject, body, emptyList())
            }
            // The array is sized from the stored count, and the runs must fill it exactly.
            val lines = IntArray(input.readCount(MAX_LINES))
            var at = 0
            while (at < lines.size) {
                val commit = input.readInt()
                val run = input.readInt()
                // This check keeps fill within bounds. With 3 lines and at = 2, a run of 2 exceeds
                // the 1 remaining slot and yields null.
                if (commit !in commits.indices || run <= 0 || run > lines.size - at) return null
                lines.fill(commit, at, at + run)
                at += run
            }
            if (input.read() != -1) return null // trailing bytes
            GitFileBlame(head, commits, lines)
        }
    }.getOrNull()

    private fun DataOutputStream.text(value: String) {
        val bytes = value.toByteArray()
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.text(): String = readCount(MAX_TEXT).let { size ->
        val bytes = readNBytes(size)
        // readNBytes returns fewer bytes at end of stream, and the resulting exception becomes
        // null through runCatching.
        if (bytes.size != size) throw IllegalArgumentException("Cut short")
        String(bytes)
    }

    // Counts are checked against the caps before anything is allocated with them.
    private fun DataInputStream.readCount(max: Int): Int =
        readInt().takeIf { it in 0..max } ?: throw IllegalArgumentException("Not a text length")
}
