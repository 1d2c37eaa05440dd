package app.git

import com.altatix.git.scope.WorkspaceTopologyScanner
import com.googlecode.javaewah.EWAHCompressedBitmap
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

/**
 * Counts the entries of a git index (`.git/index`), including a split-index's shared base,
 * by parsing the index entries, the split-index extension (`link`, bitmaps) and the shared index's
 * on-disk header.
 */
object GitIndexCounter {

    fun countEntries(indexPath: Path, gitDir: Path, splitIndex: Boolean, idLength: Int): Int? {
        return if (!splitIndex) {
            // This uses the header count only, so a split index's shared entries are not added.
            WorkspaceTopologyScanner.readIndexHeader(indexPath)?.entryCount
        } else {
            // Any parse exception is reported as null.
            runCatching { countIndexEntries(indexPath, gitDir, idLength) }.getOrNull()
        }
    }

    private fun countIndexEntries(indexPath: Path, gitDir: Path, idLength: Int): Int? {
        val bytes = Files.readAllBytes(indexPath)
        if (bytes.size < 12) return null
        val buffer = ByteBuffer.wrap(bytes)
        if (buffer.getInt(0) != 0x44495243) return null // "DIRC"
        val version = buffer.getInt(4)
        // Only index versions 2-4 are supported.
        if (version !in 2..4) return null

        var offset = 12
        val entryCount = buffer.getInt(8)
        if (entryCount < 0) return null

        for (index in 0 until entryCount) {
            // Entries have variable length, so every one must be walked to find where the
            // extensions start.
            offset = entryEnd(bytes, buffer, offset, version, idLength) ?: return null
        }

        // The last idLength bytes are the trailing checksum, so extensions are only scanned before
        // it.
        val end = bytes.size - idLength
        while (offset + 8 <= end) {
            val name = buffer.getInt(offset)
            val size = buffer.getInt(offset + 4)
            if (size < 0 || offset + 8 + size > end) return null
            if (name == 0x6C696E6B) { // name == "link"
                return countSharedEntries(bytes, offset + 8, size, gitDir, idLength, entryCount)
            }
            offset += 8 + size
        }
        return entryCount
    }

    /**
     * Returns the byte offset just past the index entry starting at [offset],
     * or null if the index is malformed.
     */
    private fun entryEnd(bytes: ByteArray, buffer: ByteBuffer, offset: Int, version: Int, idLength: Int): Int? {
        // 40 bytes of fixed stat fields, then the idLength-byte object id, then the 16-bit flags.
        val flagsOffset = offset + 40 + idLength
        if (flagsOffset + 2 > bytes.size) return null
        var off = flagsOffset
        val flags = buffer.getShort(off).toInt() and 0xffff
        off += 2
        if (version >= 3 && (flags and 0x4000) != 0) off += 2 // extended Git flags
        if (version == 4) {
            // Version 4 paths start with a varint prefix length and end at a single NUL, with no
            // padding.
            while (off < bytes.size && ((bytes[off].toInt() and 0xff) and 0x80) != 0) off++ // varint prefix length
            off++
            val nul = indexOfNul(bytes, off) ?: return null
            return nul + 1
        } else {
            val nul = indexOfNul(bytes, off) ?: return null
            // Version 2 and 3 entries are NUL-padded to a multiple of 8 from the entry start. A
            // NUL 62 bytes in gives (62 + 8) / 8 * 8 = 64.
            return offset + ((nul - offset + 8) / 8 * 8)
        }
    }

    private fun indexOfNul(bytes: ByteArray, from: Int): Int? {
        for (position in from until bytes.size) {
            if (bytes[position] == 0.toByte()) return position
        }
        return null
    }

    private fun countSharedEntries(bytes: ByteArray, offset: Int, size: Int, gitDir: Path, idLength: Int, entryCount: Int): Int? {
        val shared = bytes.copyOfRange(offset, offset + idLength).joinToString("") { byte -> byte.toHex() }
        if (shared.all { it == '0' }) return entryCount
        val sharedIndexPath = gitDir.resolve("sharedindex.$shared")
        val sharedCount = WorkspaceTopologyScanner.readIndexHeader(sharedIndexPath)?.entryCount ?: return null

        var deleted = 0
        var replaced = 0
        if (size > idLength) {
            // The link payload holds the shared-index id, then the delete bitmap, then the replace
            // bitmap. They must be read in that order.
            val input = DataInputStream(ByteArrayInputStream(bytes, offset + idLength, size - idLength))
            val deletedBitmap = EWAHCompressedBitmap()
            deletedBitmap.deserialize(input)
            deleted = deletedBitmap.cardinality()
            val replacedBitmap = EWAHCompressedBitmap()
            replacedBitmap.deserialize(input)
            replaced = replacedBitmap.cardinality()
        }

        // A shared count of 100 with 3 deleted, plus 10 own entries of which 4 replace shared
        // ones, gives 103.
        return sharedCount - deleted + entryCount - replaced
    }

    private fun Byte.toHex(): String = "%02x".format(this)
}
