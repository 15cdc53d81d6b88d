package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.datetime.Instant
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.Thumb
import lv.inbox.v2.webdav.data.ThumbType
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.ui.components.ThumbIcon
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/** A tap opens a folder, toggles the selection while selecting, opens a local file or downloads it. */
private fun onTap(
    item: WebDavItem,
    localFile: Boolean,
    isSelectionMode: Boolean,
    onOpenFolder: (WebDavItem) -> Unit,
    onOpenFile: (WebDavItem) -> Unit,
    onDownload: (WebDavItem) -> Unit,
    onToggleSelect: () -> Unit,
) = when {
    isSelectionMode -> onToggleSelect()
    item.isDirectory -> onOpenFolder(item)
    localFile -> onOpenFile(item)
    else -> onDownload(item)
}

private fun thumbOf(item: WebDavItem, thumb: Thumb?): Thumb =
    thumb ?: Thumb(if (item.isDirectory) ThumbType.Folder else thumbTypeFor(item), null)

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FileGridCell(
    item: WebDavItem,
    thumb: Thumb?,
    localFile: Boolean,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onOpenFolder: (WebDavItem) -> Unit,
    onOpenFile: (WebDavItem) -> Unit,
    onDownload: (WebDavItem) -> Unit,
    onToggleSelect: () -> Unit,
    allowTrash: Boolean,
) {
    Column(
        modifier = Modifier
            .testTag("webdav_item_${item.filename}")
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .combinedClickable(
                onClick = { onTap(item, localFile, isSelectionMode, onOpenFolder, onOpenFile, onDownload, onToggleSelect) },
                onLongClick = onToggleSelect,
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ThumbIcon(thumbOf(item, thumb), item.isShared, Modifier.fillMaxWidth().aspectRatio(1f))
        Text(
            text = item.filename,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ItemRow(
    item: WebDavItem,
    thumb: Thumb?,
    localFile: Boolean,
    progress: Double?,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    bogusLastModified: Instant,
    onOpenFolder: (WebDavItem) -> Unit,
    onOpenFile: (WebDavItem) -> Unit,
    onDownload: (WebDavItem) -> Unit,
    onCancelDownload: (String) -> Unit,
    onToggleSelect: () -> Unit,
    allowTrash: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("webdav_item_${item.filename}")
            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .combinedClickable(
                onClick = { onTap(item, localFile, isSelectionMode, onOpenFolder, onOpenFile, onDownload, onToggleSelect) },
                onLongClick = onToggleSelect,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (isSelectionMode) {
            Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
        }
        ThumbIcon(thumbOf(item, thumb), item.isShared, Modifier.size(40.dp))
        Column(Modifier.weight(1f)) {
            Text(item.filename, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A timestamp that most files share is the server's stand-in value: the creation date is shown instead.
            val shown = if (item.lastModified == bogusLastModified) item.creationDate ?: item.lastModified else item.lastModified
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(shown.toEpochMilliseconds()))
            val meta = if (item.isDirectory) date else "$date · ${WebDavViewModel.readableFileSize(item.contentLength ?: 0L)}"
            Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (progress != null) {
                LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }
        when {
            progress != null -> IconButton(onClick = { onCancelDownload(item.path) }) {
                Icon(Icons.Filled.Cancel, contentDescription = stringResource(R.string.cancel))
            }
            localFile -> Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Color(0xFF1E8E3E))
            !item.isDirectory -> Icon(Icons.Filled.CloudDownload, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
