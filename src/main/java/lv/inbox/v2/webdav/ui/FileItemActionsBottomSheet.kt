package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.WebDavItem

// Destructive-action red.
private val DeleteRed = Color(0xFFCC0717)

// Group separator hairline colour.
private val SeparatorColor = Color(0xFFC6C6C8)

// Drag-handle colour of the sheet.
internal val DragHandleGrey = Color(0xFF8E8E93)

// Colour of the optional meta line under the filename.
private val MetaGrey = Color(0xFF808084)

/**
 * Action sheet for a file/folder row: a bottom sheet with actions grouped
 * by intent (Share → Link → Edit → Delete), separated by dividers, with a
 * red destructive Delete row at the end.
 *
 * One flag per row so the caller controls visibility: [showShare],
 * [showCopyLink], [showSendViaEmail], [showDownload], [showRename] and
 * [showMove]; [isShared] swaps the "Share file" row for "Stop sharing".
 *
 * Layout:
 * - Header: filename in `titleMedium` `Bold`, single line, ellipsized;
 *   optional meta line in `bodyMedium` grey.
 * - Rows: 48dp tall, 16dp horizontal padding, 24dp leading SVG action glyph +
 *   12dp gap + `bodyLarge` label.
 * - Group dividers: [SeparatorColor], 16dp inset.
 * - Destructive Delete: red icon + label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileItemActionsBottomSheet(
    item: WebDavItem,
    metaText: String?,
    sheetState: SheetState,
    showShare: Boolean,
    isShared: Boolean,
    showCopyLink: Boolean,
    showSendViaEmail: Boolean,
    showDownload: Boolean,
    showRename: Boolean,
    showMove: Boolean,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
    onStopShare: () -> Unit,
    onCopyLink: () -> Unit,
    onSendViaEmail: () -> Unit,
    onDownload: () -> Unit,
    onRename: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each action row dismisses the sheet first, then runs the action.
    val dismissThen: (() -> Unit) -> Unit = { action ->
        onDismiss()
        action()
    }

    // onDismiss can be called from two places: here, on swipe or outside tap, and from dismissThen
    // before each action. It should therefore tolerate being the only callback that runs.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.background,
        dragHandle = { BottomSheetDefaults.DragHandle(color = DragHandleGrey) },
        // Window insets stay at their default; navigationBarsPadding() is
        // applied on the inner Column.
    ) {
        // navigationBarsPadding() lifts the sheet content above the system
        // navigation bar, plus 16dp of extra bottom padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // --- Header -------------------------------------------------------
            // Filename, then the optional meta line directly below it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A single ellipsized line keeps the header height fixed no matter how long the
                // filename is.
                Text(
                    text = item.filename,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null metaText omits the line entirely. Any non-null value still emits a Text.
                if (metaText != null) {
                    Text(
                        text = metaText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MetaGrey,
                    )
                }
            }

            // --- Action groups -----------------------------------------------
            // Bucket the rows by intent. Empty buckets are filtered out so the
            // sheet doesn't render an orphan divider when the caller hides
            // every row in a bucket.
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // buildList is inline, so the composable stringResource calls inside it still run
                // in this composition.
                val shareGroup = buildList {
                    // isShared only matters when showShare is true. With showShare false, neither
                    // the share row nor the stop-sharing row appears.
                    if (showShare) {
                        add(
                            if (isShared) {
                                ActionRow(WebDavIcons.SHEET_STOP, stringResource(R.string.webdav_stop_share)) { dismissThen(onStopShare) }
                            } else {
                                ActionRow(WebDavIcons.SHEET_SHARE, stringResource(R.string.webdav_share_file)) { dismissThen(onShare) }
                            }
                        )
                    }
                }
                val linkGroup = buildList {
                    // Rows appear in insertion order: copy link, then email, then download.
                    if (showCopyLink) add(ActionRow(WebDavIcons.SHEET_COPY, stringResource(R.string.copy_link)) { dismissThen(onCopyLink) })
                    if (showSendViaEmail) add(ActionRow(WebDavIcons.SHEET_EMAIL, stringResource(R.string.webdav_send_via_email)) { dismissThen(onSendViaEmail) })
                    if (showDownload) add(ActionRow(WebDavIcons.SHEET_DOWNLOAD, stringResource(R.string.download_attachment)) { dismissThen(onDownload) })
                }
                val editGroup = buildList {
                    if (showRename) add(ActionRow(WebDavIcons.SHEET_RENAME, stringResource(R.string.webdav_rename)) { dismissThen(onRename) })
                    if (showMove) add(ActionRow(WebDavIcons.SHEET_MOVE, stringResource(R.string.move_to_folder)) { dismissThen(onMove) })
                }
                // Delete has no visibility flag. It is always the last group, which keeps the red
                // row at the bottom.
                val deleteGroup = listOf(
                    ActionRow(WebDavIcons.SHEET_DELETE, stringResource(R.string.delete), destructive = true) { dismissThen(onDelete) },
                )

                // Empty groups are dropped before dividers are placed, so a divider only ever
                // separates two visible groups. The delete group is never empty, so the sheet
                // always shows at least the Delete row. For example, with only showRename set,
                // groups is [editGroup, deleteGroup] and exactly one divider is drawn.
                val groups = listOf(shareGroup, linkGroup, editGroup, deleteGroup).filter { it.isNotEmpty() }
                groups.forEachIndexed { index, group ->
                    if (index > 0) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = SeparatorColor,
                        )
                    }
                    group.forEach { row ->
                        FileActionRow(row)
                    }
                }
            }
        }
    }
}

/**
 * One action row of the sheet: SVG icon asset path, label, whether it is
 * the destructive (red) action, and the click handler.
 */
private data class ActionRow(
    val iconAsset: String,
    val label: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * Single tappable action row. Leading 24dp SVG icon + 12dp gap + label;
 * the touch target is the full 48dp row.
 */
@Composable
private fun FileActionRow(row: ActionRow) {
    /**
     * The icon and label share one tint, so the destructive row is red throughout.
     */
    val tint = if (row.destructive) DeleteRed else MaterialTheme.colorScheme.onBackground
    /**
     * clickable comes before height and padding, so the ripple and tap area cover the full-width
     * 48dp row, including the 16dp side insets.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = row.onClick)
            .height(48.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon gets the row's tint rather than its own colours.
        WebDavActionIcon(row.iconAsset, tint, Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Text(
            text = row.label,
            style = MaterialTheme.typography.bodyLarge,
            color = tint,
        )
    }
}
