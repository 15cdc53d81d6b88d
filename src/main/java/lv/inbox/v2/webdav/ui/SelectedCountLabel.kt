/*
 * Shows a plural-aware count of the selected WebDAV items as medium-weight row text.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.WebDavItem

@Composable
private fun RowScope.SelectedCountLabel(selected: SnapshotStateMap<String, WebDavItem>) {
    // The size is passed twice, once to choose the plural form and once as the format argument.
    Text(
        text = pluralStringResource(R.plurals.webdav_select_n_files, selected.size, selected.size),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
    )
}
