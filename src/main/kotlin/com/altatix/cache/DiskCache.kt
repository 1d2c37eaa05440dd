package com.altatix.cache

import java.nio.file.Path

/** A folder on disk holding named, versioned [DiskSpace]s; another DiskCache on the same folder reads what this one wrote. */
class DiskCache(val folder: Path) {
    /** The space [name] at [version]; entries written under another version are not read. */
    fun space(name: String, version: Int, policy: DiskPolicy): DiskSpace =
        DiskSpace(name, folder.resolve(name).resolve("v$version"), policy)
}
