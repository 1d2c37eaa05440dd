/*
 * Stores byte arrays on disk by group and key, each in its own file at
 * folder/hash(group)/hash(key). put writes a header of the key and the write time, then the bytes,
 * into a temporary file and moves that file into place. get reads the header back and deletes the
 * file when the key differs or the entry is too old or idle. Otherwise get resets the file's
 * modification time, so idle age counts from this read. report walks the folder to count the files
 * and sum their sizes.
 */
package com.altatix.cache

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk

/**
 * Bytes by group and key in [folder], one file each, expired by [policy]. Each file starts with
 * its key and the time it was written; its modification time is when it was last read.
 */
class DiskSpace(val name: String, val folder: Path, private val policy: DiskPolicy) {

    fun get(group: String, key: String): ByteArray? {
        val file = file(group, key)
        // A missing or unreadable file is a plain miss.
        val bytes = runCatching { Files.readAllBytes(file) }.getOrNull() ?: return null
        val now = System.currentTimeMillis()
        return runCatching {
            DataInputStream(bytes.inputStream()).use { input ->
                val storedKey = input.readUTF()
                val written = input.readLong()
                val read = Files.getLastModifiedTime(file).toMillis()
                // Comparing the stored key turns a file name shared by two keys into a miss rather
                // than the wrong bytes. With a maxAge of one hour, an entry written 61 minutes ago
                // is deleted here even if it was read a minute ago.
                if (storedKey != key || now - written > policy.maxAge.toMillis() ||
                    now - read > policy.idleAge.toMillis()
                ) {
                    Files.deleteIfExists(file)
                    return null
                }
                Files.setLastModifiedTime(file, FileTime.fromMillis(now))
                input.readAllBytes()
            }
        }.getOrNull()
    }

    fun put(group: String, key: String, bytes: ByteArray) {
        val file = file(group, key)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use {
            it.writeUTF(key)
            it.writeLong(System.currentTimeMillis())
            it.write(bytes)
        }
        // A write that fails here is dropped by runCatching, and get returns null for the key
        // afterwards.
        runCatching {
            Files.createDirectories(file.parent)
            // Written beside and moved in, so a reader never sees half an entry.
            val temp = Files.createTempFile(file.parent, "entry", ".tmp")
            Files.write(temp, out.toByteArray())
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    /** The entries on disk and their bytes. */
    fun report(): CacheReport {
        val files = if (Files.isDirectory(folder)) folder.walk().filter { it.isRegularFile() }.toList() else emptyList()
        return CacheReport(name, "disk", files.size, bytes = files.sumOf { runCatching { Files.size(it) }.getOrDefault(0L) })
    }

    private fun file(group: String, key: String): Path = folder.resolve(hash(group)).resolve(hash(key))

    /**
     * The name is the first 16 bytes of the SHA-256 digest, written as 32 hex characters.
     */
    private fun hash(text: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()), 0, 16)
}
