/*
 * Maps remote WebDAV paths onto files under filesDir/webdav, and gives callers ExistingFile
 * handles for the copies there. downloadFile writes through a part file and renames it at the end.
 * Delete and move repeat remote changes on the local tree, so paths stay in step.
 */
package lv.inbox.v2.webdav.storage

import android.content.Context
import java.io.File
import lv.inbox.v2.webdav.data.ExistingFile

/**
 * Local copies of WebDAV files: the file of the remote path "/user/docs/a.txt" is kept at
 * "<files>/webdav/user/docs/a.txt", so a path finds its copy again after a restart.
 */
class FileStorage(context: Context) {
    private val root = File(context.filesDir, "webdav")

    /**
     * Leading and trailing slashes are trimmed, so "/user/docs/" and "user/docs" give the same
     * file, and "/" gives the root itself.
     */
    private fun localFile(path: String): File = File(root, path.trim('/'))

    /** The local copy of [path], or null when it was never downloaded. */
    fun get(path: String): ExistingFile? = localFile(path).takeIf { it.isFile }?.let { ExistingFile(it) }

    /**
     * Writes the download of [path] through [writeCallback] into a part file beside its final
     * place, then moves it there, so a broken download never shows as a local copy.
     */
    suspend fun downloadFile(
        path: String,
        nameResolver: (String) -> String,
        nameFixer: (String) -> String,
        writeCallback: suspend (File) -> Unit,
    ): ExistingFile {
        // Creates the folder chain of the remote path before anything is written.
        val dir = localFile(path).parentFile!!.apply { mkdirs() }
        // The last segment, ignoring a trailing slash: "/user/docs/a.txt" gives "a.txt" before
        // nameResolver.
        val name = nameResolver(path.trimEnd('/').substringAfterLast('/'))
        val part = File(dir, "$name.part")
        try {
            writeCallback(part)
            val target = File(dir, nameFixer(name))
            // An older copy under the final name is removed first, so the rename does not land on
            // it.
            target.delete()
            if (!part.renameTo(target)) throw java.io.IOException("Cannot store $target")
            return ExistingFile(target)
        } finally {
            // Runs on success too. After the rename the part file no longer exists, so this only
            // removes what a failed download left.
            part.delete()
        }
    }

    /**
     * The local name for [fileName] of [path]: the name itself, or, when another kind of entry
     * (a folder) already holds that name, the name with " (n)" before its extension.
     */
    fun resolveUniqueFileName(fileName: String, path: String, isFileNameAlreadyResolved: Boolean = false): String {
        if (isFileNameAlreadyResolved) return fileName
        val dir = localFile(path).parentFile ?: return fileName
        // Only a folder with the same name forces a new name; an existing file keeps the name and
        // is replaced.
        if (!File(dir, fileName).isDirectory) return fileName
        val base = fileName.substringBeforeLast('.')
        val ext = fileName.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        // Counts up from 1 until a name is free. With a folder "a.pdf", it tries "a (1).pdf", then
        // "a (2).pdf". "notes" gives "notes (1)".
        return generateSequence(1) { it + 1 }.map { "$base ($it)$ext" }.first { !File(dir, it).exists() }
    }

    fun delete(path: String) {
        // Deletes a file or a whole folder tree; a missing path does nothing.
        localFile(path).deleteRecursively()
    }

    fun move(from: String, to: String) {
        val source = localFile(from)
        // Without a local copy of the source there is nothing to move.
        if (!source.exists()) return
        val target = localFile(to)
        target.parentFile?.mkdirs()
        // Whatever is at the target is removed first, including a folder tree.
        target.deleteRecursively()
        source.renameTo(target)
    }
}
