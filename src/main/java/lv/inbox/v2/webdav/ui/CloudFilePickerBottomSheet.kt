/*
 * Shows a modal bottom sheet for browsing a WebDAV folder tree from a given root and picking one
 * or more files. The chosen files go to a suspend callback, and then the sheet closes. A back
 * stack of folders drives navigation: its top entry's path keys a LaunchedEffect that reloads the
 * listing through onLoadContents. The listing is then filtered by the search text, drops entries
 * named "Trash", and is sorted folders first. Selection is a path-keyed map plus a selection-mode
 * flag. While the pick callback runs, dismissal is ignored and the controls are disabled. A row
 * composable draws each entry, and thumbTypeFor chooses its icon kind.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.ThumbType
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.ui.components.ThumbIcon
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/**
 * Used both as the add button's container colour and as the checked colour of the row checkboxes.
 */
private val InboxRed = Color(0xFFCC0717)

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun CloudFilePickerBottomSheet(
    sheetState: SheetState,
    rootFolder: WebDavItem,
    rootTitle: String,
    onLoadContents: suspend (WebDavItem) -> List<WebDavItem>,
    onPickFiles: suspend (List<WebDavItem>) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts as just the root and is remembered without keys, so a later change to the rootFolder
    // argument does not reset the stack.
    val backStack = remember { mutableStateListOf(rootFolder) }
    // The back button pops only when more than the root remains, and dismisses at the root, so the
    // stack never becomes empty and last() is always valid.
    val folder = backStack.last()
    val atRoot = backStack.size <= 1

    var contents by remember { mutableStateOf<List<WebDavItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var picking by remember { mutableStateOf(false) }
    var filterText by remember { mutableStateOf("") }
    // Keying by path means the same file can be held only once, however often it is tapped.
    val selected = remember { mutableStateMapOf<String, WebDavItem>() } // path -> item
    var selectionMode by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on the folder path, so pushing or popping a folder cancels any load still running and
    // starts a new one; the search text is cleared on every navigation.
    LaunchedEffect(folder.path) {
        loading = true
        filterText = ""
        contents = onLoadContents(folder)
        loading = false
    }

    // Recomputed only when the listing or the filter changes. The blank check is on the raw text,
    // so "   " keeps everything, while " rep " is trimmed to "rep" and matches "Report.pdf".
    // Descending on isDirectory puts true first: b.txt, Docs/, a.txt becomes Docs/, a.txt, b.txt.
    val filtered = remember(contents, filterText) {
        contents
            .filter { it.filename != "Trash" }
            .filter { filterText.isBlank() || it.filename.contains(filterText.trim(), ignoreCase = true) }
            .sortedWith(compareByDescending<WebDavItem> { it.isDirectory }.thenBy { it.filename.lowercase() })
    }

    // Used by the Cancel button and before opening a folder, so a selection never spans more than
    // one folder.
    fun exitSelection() {
        selected.clear()
        selectionMode = false
    }

    // Removing the last selected path also leaves selection mode. Adding does not change the mode,
    // so a plain tap on a file outside selection mode still selects it and shows the add button.
    fun toggle(item: WebDavItem) {
        if (selected.containsKey(item.path)) {
            selected.remove(item.path)
            if (selected.isEmpty()) selectionMode = false
        } else {
            selected[item.path] = item
        }
    }

    ModalBottomSheet(
        // Dismissal is ignored while files are being picked.
        onDismissRequest = { if (!picking) onDismiss() },
        sheetState = sheetState,
        modifier = modifier,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
        ) {
            // Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Popping one level changes folder.path, which re-runs the load effect above.
                IconButton(
                    onClick = {
                        if (atRoot) onDismiss() else backStack.removeAt(backStack.lastIndex)
                    },
                    enabled = !picking
                ) {
                    Icon(
                        imageVector = if (atRoot) Icons.Default.Close else Icons.Default.ArrowBack,
                        contentDescription = if (atRoot) "Close" else "Back",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }

                Spacer(Modifier.width(8.dp))

                Text(
                    text = if (atRoot) rootTitle else folder.filename,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )

                // Cancel also clears the selection through exitSelection; Select only switches the
                // mode on.
                TextButton(
                    onClick = { if (selectionMode) exitSelection() else selectionMode = true },
                    enabled = !picking
                ) {
                    Text(if (selectionMode) "Cancel" else "Select")
                }
            }

            Spacer(Modifier.height(8.dp))

            // Search / filter box
            OutlinedTextField(
                value = filterText,
                onValueChange = { filterText = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                enabled = !picking
            )

            Spacer(Modifier.height(8.dp))

            // Tree list area
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The spinner replaces the list during a load; the picking overlay below is drawn
                // on top of whichever is shown.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.Center)
                    )
                } else {
                    LazyColumn(Modifier.fillMaxWidth()) {
                        // LazyColumn requires unique keys, so this relies on paths being unique
                        // within one listing.
                        items(filtered, key = { it.path }) { item ->
                            val isSelected = selected.containsKey(item.path)
                            // Directories navigate, files toggle selection.
                            CloudPickItemRow(
                                item = item,
                                enabled = !picking,
                                selectionMode = selectionMode,
                                isSelected = isSelected,
                                onClick = {
                                    if (item.isDirectory) {
                                        // Clears the selection before pushing, so the new folder
                                        // opens with nothing selected and out of selection mode.
                                        exitSelection()
                                        backStack.add(item)
                                    } else {
                                        toggle(item)
                                    }
                                },
                                onLongClick = {
                                    if (!item.isDirectory) {
                                        // Long presses act only on files and only outside
                                        // selection mode; inside it they do nothing.
                                        if (!selectionMode) {
                                            selectionMode = true
                                            toggle(item) // Selects it
                                        }
                                    }
                                }
                            )
                        }
                    }
                }

                // Placed after the list in the same Box so it covers the list area while the pick
                // callback runs.
                if (picking) {
                    Box(Modifier.fillMaxWidth().fillMaxHeight(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }

            // "Add selected" button
            if (selected.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Shown only while at least one file is selected; entering selection mode with
                // nothing selected does not show it.
                Button(
                    onClick = {
                        scope.launch {
                            // Set before the callback so that dismissal and every control stay
                            // blocked until the callback returns; then the sheet is dismissed. The
                            // coroutine runs in the remembered scope, so it is cancelled if this
                            // composable leaves composition.
                            picking = true
                            onPickFiles(selected.values.toList())
                            picking = false
                            onDismiss()
                        }
                    },
                    enabled = !picking,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = InboxRed, contentColor = Color.White)
                ) {
                    // The count comes from the map size, for example "Add 3 to chat".
                    Text("Add ${selected.size} to chat")
                }
            }
        }
    }
}

/**
 * Draws one listing entry. The clip comes before the background and the click handler, so the
 * highlight and the ripple follow the rounded corners. The outer vertical padding sits outside the
 * clickable area, leaving gaps between rows. The inner padding sits inside it, so the whole padded
 * row responds.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CloudPickItemRow(
    item: WebDavItem,
    enabled: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Checkbox is shown only for files while in selection mode.
    val showCheckbox = selectionMode && !item.isDirectory

    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f) else Color.Transparent)
            .combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (showCheckbox) {
            // A checkbox change is routed to the row's onClick; since the box appears only for
            // files, that always toggles the file.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onClick() },
                enabled = enabled,
                colors = CheckboxDefaults.colors(checkedColor = InboxRed)
            )
        }
        
        // Folders always get the folder icon; files take their icon kind from thumbTypeFor.
        ThumbIcon(
            thumb = if (item.isDirectory) Thumb(ThumbType.Folder, null) else Thumb(thumbTypeFor(item), null),
            isShared = item.isShared,
            modifier = Modifier.size(40.dp)
        )
        
        Column(Modifier.weight(1f)) {
            Text(
                text = item.filename,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A size line appears only for files whose server-reported length is known.
            if (!item.isDirectory && item.contentLength != null) {
                val size = WebDavViewModel.readableFileSize(item.contentLength)
                 Text(
                    text = size,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Checks run top to bottom and the first match wins. The extension is the text after the last dot,
 * lowercased, or empty when there is no dot: "Photo.JPG" gives "jpg" and Image, and
 * "backup.tar.gz" gives "gz" and Archive. Because the spreadsheet check comes before the text
 * check, "data.csv" with type "text/csv" is a Spreadsheet.
 */
internal fun thumbTypeFor(item: WebDavItem): ThumbType {
    val name = item.filename
    val ext = name.substringAfterLast('.', "").lowercase()
    // A missing content type becomes empty text, so the type tests fail and only the extension
    // decides.
    val mime = item.contentType?.lowercase() ?: ""
    return when {
        ext == "pdf" || mime == "application/pdf" -> ThumbType.Pdf
        ext in imageExtensions || mime.startsWith("image/") -> ThumbType.Image
        ext in videoExtensions || mime.startsWith("video/") -> ThumbType.Video
        ext in audioExtensions || mime.startsWith("audio/") -> ThumbType.Audio
        ext in archiveExtensions -> ThumbType.Archive
        ext in documentExtensions -> ThumbType.Document
        ext in spreadsheetExtensions -> ThumbType.Spreadsheet
        ext in presentationExtensions -> ThumbType.Presentation
        // A prefix test, so a type with parameters such as "text/plain; charset=utf-8" still
        // counts as text.
        ext in textExtensions || mime.startsWith("text/") -> ThumbType.Text
        else -> ThumbType.Unknown
    }
}

/**
 * The extension is lowercased before lookup, so entries in these sets must be lowercase to ever
 * match.
 */
private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "svg", "ico", "heic", "heif")
private val videoExtensions = setOf("mp4", "mov", "avi", "mkv", "wmv", "flv", "webm", "m4v", "3gp")
private val audioExtensions = setOf("mp3", "wav", "ogg", "m4a", "flac", "aac", "wma", "opus")
private val archiveExtensions = setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz", "tgz")
private val documentExtensions = setOf("doc", "docx", "odt", "rtf")
private val spreadsheetExtensions = setOf("xls", "xlsx", "ods", "csv")
private val presentationExtensions = setOf("ppt", "pptx", "odp", "key")
private val textExtensions = setOf("txt", "md", "log", "cfg", "conf", "ini")
