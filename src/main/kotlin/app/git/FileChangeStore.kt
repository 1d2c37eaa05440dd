/*
 * Defines storage for lists of file changes keyed by commit SHA within a work tree; Empty returns
 * no changes for any lookup and discards saves.
 */
package app.git

import com.altatix.git.GitFileChange
import java.nio.file.Path

interface FileChangeStore {
    fun loadChanges(workTree: Path, shas: Collection<String>): Map<String, List<GitFileChange>>
    fun saveChanges(workTree: Path, changes: Map<String, List<GitFileChange>>)

    companion object {
        val Empty: FileChangeStore = object : FileChangeStore {
            override fun loadChanges(workTree: Path, shas: Collection<String>): Map<String, List<GitFileChange>> = emptyMap()
            override fun saveChanges(workTree: Path, changes: Map<String, List<GitFileChange>>) = Unit
        }
    }
}
