/*
 * Shows the session's uploads in a modal bottom sheet: a header with a title and list-wide
 * actions, then one row per FileUploadState. The sheet keeps no state of its own. Every action is
 * handed to the caller through a callback, so the caller owns the list and must pass an updated
 * one for the sheet to change. Each row shows the file name and then either an error text (FAILED)
 * or a progress bar (any other status). A failed row offers overwrite or retry, depending on its
 * error and on whether an overwrite handler was given.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.data.UploadStatus

/**
 * The uploads of this session: progress, and per row retry (failed), overwrite (the target exists)
 * and cancel; for the list, cancel all and clear completed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadProgressBottomSheet(
    sheetState: SheetState,
    items: List<FileUploadState>,
    onRetry: (FileUploadState) -> Unit,
    onCancel: (String) -> Unit,
    onClearCompleted: () -> Unit,
    onCancelAll: () -> Unit,
    onDismiss: () -> Unit,
    onOverwrite: ((FileUploadState) -> Unit)? = null,
) {
    // onDismiss runs when the user asks to close the sheet, for example by swiping it down or
    // tapping the scrim; the caller must then stop composing this sheet.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.webdav_uploads), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Clear completed appears only while at least one item is COMPLETED, but cancel
                // all is always shown, even for an empty list.
                if (items.any { it.status == UploadStatus.COMPLETED }) {
                    TextButton(onClick = onClearCompleted) { Text(stringResource(R.string.webdav_clear_completed)) }
                }
                TextButton(onClick = onCancelAll) { Text(stringResource(R.string.webdav_cancel_all)) }
            }
            LazyColumn {
                // Keying by id keeps each row tied to its upload when items are added, removed or
                // reordered; ids must be unique within the list, because LazyColumn throws on
                // duplicate keys.
                items(items, key = { it.id }) { upload ->
                    UploadRow(upload, onRetry, onCancel, onOverwrite)
                }
            }
        }
    }
}

@Composable
private fun UploadRow(
    upload: FileUploadState,
    onRetry: (FileUploadState) -> Unit,
    onCancel: (String) -> Unit,
    onOverwrite: ((FileUploadState) -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(upload.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For FAILED, the error marker "FILE_ALREADY_EXISTS" becomes the localised exists
            // message, any other non-null error is shown as it is, and a null error gives the
            // generic failed text. Every other status, including COMPLETED, draws a bar that
            // expects a fraction from 0 to 1, so a progress of 0.5 fills half of it.
            when (upload.status) {
                UploadStatus.FAILED -> Text(
                    if (upload.error == "FILE_ALREADY_EXISTS") stringResource(R.string.webdav_file_exists)
                    else upload.error ?: stringResource(R.string.webdav_upload_failed),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                else -> LinearProgressIndicator(progress = { upload.progress.toFloat() }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }
        if (upload.status == UploadStatus.FAILED) {
            // Both conditions are needed for overwrite; with the default null onOverwrite, an
            // exists failure offers retry instead.
            if (upload.error == "FILE_ALREADY_EXISTS" && onOverwrite != null) {
                TextButton(onClick = { onOverwrite(upload) }) { Text(stringResource(R.string.webdav_overwrite)) }
            } else {
                TextButton(onClick = { onRetry(upload) }) { Text(stringResource(R.string.webdav_retry)) }
            }
        }
        // Cancel is shown for every status, including completed and failed rows, and passes only
        // the id.
        IconButton(onClick = { onCancel(upload.id) }) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cancel))
        }
    }
}
