package app.git

import com.altatix.git.blame.GitBlame
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

/**
 * Compresses a [CommitBlame] and back again. A file's per-line owners are runs (contiguous lines of one
 * blame index), so they travel as the line count and a run list; the commits travel as their fields,
 * without the [GitBlame.changedFiles] lists.
 */
internal object BlameCodec {
    fun encode(blame: CommitBlame): ByteArray {
        val out = ByteArrayOutputStream()
        // Closing the stream finishes the deflater, so the bytes are read only after use ends.
        DataOutputStream(DeflaterOutputStream(out)).use { stream ->
            stream.writeByte(VERSION)
            stream.writeText(blame.commitName)
            stream.writeInt(blame.blames.size)
            blame.blames.forEach {
                // A null sha is written as "" and decodes as "", not null.
                stream.writeText(it.sha ?: "")
                // Each optional field is a presence flag then the value; decode reads the same
                // order.
                stream.writeBoolean(it.author != null)
                it.author?.let { stream.writeText(it) }
                stream.writeBoolean(it.time != null)
                it.time?.let(stream::writeLong)
                stream.writeText(it.subject)
                stream.writeText(it.body)
            }
            val lineOwners = blame.lineOwners
            stream.writeInt(lineOwners.size)
            // Each run is written as its owner and its length.
            var index = 0
            // For owners [0,0,1,1,1,0] this writes (0,2), (1,3), (0,1); no lines writes no runs.
            while (index < lineOwners.size) {
                val owner = lineOwners[index]
                var end = index
                while (end < lineOwners.size && lineOwners[end] == owner) end++
                stream.writeInt(owner)
                stream.writeInt(end - index)
                index = end
            }
        }
        return out.toByteArray()
    }

    /** The blame, or null when `bytes` was written by another [VERSION] or cannot be read. */
    fun decode(bytes: ByteArray): CommitBlame? =
        runCatching {
            DataInputStream(InflaterInputStream(bytes.inputStream())).use { stream ->
                if (stream.readUnsignedByte() != VERSION) return null
                val commitName = stream.readText()
                val blameCount = stream.readInt()
                // The counts are range-checked before allocating, so a bad count cannot size a
                // huge array.
                if (blameCount !in 0..1_000_000) return null
                // The stored count only bounds the initial capacity up to a point.
                val blames = ArrayList<GitBlame>(minOf(blameCount, 1024))
                repeat(blameCount) {
                    blames.add(
                        GitBlame(
                            sha = stream.readText(),
                            author = if (stream.readBoolean()) stream.readText() else null,
                            time = if (stream.readBoolean()) stream.readLong() else null,
                            subject = stream.readText(),
                            body = stream.readText(),
                            lines = emptyList(),
                        )
                    )
                }
                val lineCount = stream.readInt()
                if (lineCount !in 0..50_000_000) return null
                val lineOwners = IntArray(lineCount)
                var at = 0
                while (at < lineCount) {
                    val owner = stream.readInt()
                    val length = stream.readInt()
                    // A bad run means a corrupt entry: refuse it.
                    if (owner !in blames.indices || length <= 0 || length > lineCount - at) return null
                    lineOwners.fill(owner, at, at + length)
                    at += length
                }
                // Trailing bytes after the last run mean the entry does not match this format.
                if (stream.read() != -1) return null
                CommitBlame(commitName, blames, lineOwners)
            }
        }.getOrNull()

    private fun DataOutputStream.writeText(text: String) {
        // The length prefix counts UTF-8 bytes, not characters.
        val bytes = text.toByteArray()
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readText(): String {
        val length = readInt()
        // A failed require throws, which decode turns into null.
        require(length in 0..16 * 1024 * 1024) { "Not a text length" }
        return String(readNBytes(length).also { require(it.size == length) { "Cut short" } })
    }

    /**
     * Any change to the layout needs a new value, so older entries decode to null rather than
     * wrongly.
     */
    private const val VERSION = 2
}
