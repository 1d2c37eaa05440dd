package com.altatix.git

import java.io.File
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.util.FS

/**
 * A working-tree iterator that, for regular files, reuses the ids kept in [WorktreeIds] for a
 * matching path, size and modification time instead of hashing the file again. Ids it does have
 * to hash are kept there for next time.
 */
class StampedTreeIterator : FileTreeIterator {
  private val ids: WorktreeIds
  // The last id answered, with the path it was answered for.
  private var answered: Pair<String, ByteArray>? = null

  constructor(repository: Repository, ids: WorktreeIds) : super(repository) {
    this.ids = ids
  }

  private constructor(
      parent: StampedTreeIterator,
      root: File,
      fs: FS,
      strategy: FileModeStrategy,
  ) : super(parent, root, fs, strategy) {
    // A child shares its parent's store instead of starting its own.
    this.ids = parent.ids
  }

  /**
   * Subtrees are entered with this class too, so files in nested folders also read and fill the
   * same kept ids.
   */
  override fun enterSubtree(): AbstractTreeIterator =
      StampedTreeIterator(this, (current() as FileEntry).file, fs, fileModeStrategy)

  override fun idBuffer(): ByteArray {
    // Only regular files are looked up; anything else is left to jgit.
    if (entryRawMode and FileMode.TYPE_MASK != FileMode.TYPE_FILE) return super.idBuffer()

    // Asked again for the same path: give the same answer.
    val path = (current() as FileEntry).file.path
    val cached = answered
    if (cached != null && cached.first == path) return cached.second

    // Use the id kept for this path, size and modification time; otherwise hash the file and
    // keep the id, unless it came back all zeros.
    val size = entryLength
    // Size and modification time together are the stamp; a change to either misses the kept id,
    // and the file is hashed again.
    val modified = entryLastModifiedInstant
    val id = ids.find(path, size, modified) ?: run {
      val hashed = super.idBuffer()
      if (hashed.any { it != 0.toByte() }) ids.keep(path, size, modified, hashed)
      hashed
    }

    answered = path to id
    return id
  }
}
