/*
 * Draws a full-width row for a lazy grid that shows the current sort order as a tappable label,
 * with a view-mode icon at the far end. Tapping the label sets showSortBottomSheet to true, and
 * tapping the icon sets showViewModeBottomSheet to true. The row only raises those flags; whatever
 * observes them decides what opens. The label text comes from BrowserState.sortType. The icon is
 * an SVG asset chosen by isGrid and loaded through Coil with an SVG decoder.
 */
package lv.inbox.v2.webdav.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import lv.inbox.mailapp.R
import lv.inbox.v2.webdav.data.FileSortType
import lv.inbox.v2.webdav.viewmodel.BrowserState

internal class SortRowContent(
    private val state: BrowserState,
    private val context: Context,
    private val isGrid: Boolean,
    private val showSortBottomSheet: MutableState<Boolean>,
    private val showViewModeBottomSheet: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // SpaceBetween puts the sort label at the start and the view-mode icon at the end. The
        // icon's 48dp size with 24dp corners clips it to a circle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = (16.dp), vertical = (8.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Get sort string based on current sort type
            val sortString = when (state.sortType) {
                // Each of the six listed sort types maps to its own string resource. Any other
                // FileSortType value falls through to the generic webdav_sort label.
                FileSortType.NAME_ASC -> stringResource(R.string.webdav_sort_name_ascending)
                FileSortType.NAME_DESC -> stringResource(R.string.webdav_sort_name_descending)
                FileSortType.SIZE_SMALL -> stringResource(R.string.webdav_sort_size_ascending)
                FileSortType.SIZE_LARGE -> stringResource(R.string.webdav_sort_size_descending)
                FileSortType.DATE_OLD -> stringResource(R.string.webdav_sort_date_changed_ascending)
                FileSortType.DATE_NEW -> stringResource(R.string.webdav_sort_date_changed_descending)
                else -> stringResource(R.string.webdav_sort)
            }

            // Clip comes before clickable, so the ripple stays inside the 8dp rounded corners. The
            // vertical padding comes after clickable, so it lies inside the touch area and
            // enlarges it.
            Text(
                text = sortString,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        showSortBottomSheet.value = true
                    }
                    .padding(vertical = (8.dp))
            )

            // View mode symbol with click handler
            AsyncImage(
                model = ImageRequest
                    .Builder(context)
                    .data(
                        if (isGrid) "file:///android_asset/sort_icons/ic_grid_cell.svg"
                        else "file:///android_asset/sort_icons/ic_cell.svg"
                    )
                    .decoderFactory(SvgDecoder.Factory())
                    .build(),
                contentDescription = stringResource(R.string.webdav_view_mode),
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable {
                        // Tapping only sets the flag. The icon itself does not switch the mode,
                        // because isGrid is fixed when the instance is built.
                        showViewModeBottomSheet.value = true
                    },
                colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant)
            )
        }
    }
}
