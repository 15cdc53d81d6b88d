/*
 * Renames a WebDAV item by building a sibling path from its current path and the new name.
 * renameTo then moves the item on the server and silently refreshes the view model, or hands any
 * failure to vm.emitError.
 */
package lv.inbox.v2.webdav.viewmodel

import lv.inbox.v2.webdav.data.WebDavItem

/** Renames a folder in place (MOVE to a sibling path), then reloads the current folder. */
internal suspend fun renameFolderTask(folder: WebDavItem, newName: String, vm: WebDavViewModel) {
    // Trailing slashes are trimmed first, so "/docs/old/" gives the parent "/docs/" and the target
    // "/docs/new/".
    val parent = folder.path.trimEnd('/').substringBeforeLast('/') + "/"
    renameTo(folder, "$parent$newName/", vm)
}

/** Renames a file in place (MOVE to a sibling path), then reloads the current folder. */
internal suspend fun renameFileTask(file: WebDavItem, newName: String, vm: WebDavViewModel) {
    renameTo(file, file.path.substringBeforeLast('/') + "/" + newName, vm)
}

private suspend fun renameTo(item: WebDavItem, newPath: String, vm: WebDavViewModel) {
    // An unchanged path skips the server call and the refresh.
    if (newPath == item.path) return
    try {
        vm.client.moveFile(item.path, newPath, false)
        vm.refresh(silent = true)
    } catch (e: Exception) {
        vm.emitError(e)
    }
}
