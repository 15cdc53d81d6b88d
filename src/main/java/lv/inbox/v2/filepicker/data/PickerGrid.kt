/*
 * Draws one clickable picker entry as a column with a tinted icon on a shaped background above its
 * label. The icon and label come from the ChooseListModel extensions, which fall back to defaults
 * for each picker type. The colors and background shape come from the item itself. A tap passes
 * the same item back through onItemClick.
 */
package lv.inbox.v2.filepicker.data

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import lv.inbox.v2.filepicker.ui.Dimensions
import lv.inbox.v2.filepicker.ui.PickerShape

@Composable
fun PickerGrid(
    item: ChooseListModel,
    onItemClick: (ChooseListModel) -> Unit,
) {
    // The suffix gives each picker type its own test tag; for example, Camera becomes
    // file_picker_grid_camera.
    val typeTag = when (item.pickerType) {
        PickerType.Camera -> "camera"
        PickerType.ImageGallery -> "image_gallery"
        PickerType.Document -> "document"
        PickerType.Video -> "video"
        PickerType.VoiceRecorder -> "voice_recorder"
        PickerType.FromCloud -> "from_cloud"
    }
    // This is remembered so the same interaction source survives recomposition and keeps the
    // ripple state tied to this entry.
    val interactionSource = remember { MutableInteractionSource() }

    // Maps the item's PickerShape to the Compose shape that outlines the icon's background color.
    // ROUNDED_SQUARE uses Dimensions.RADIUS_SIZE for its corners.
    val backgroundShape = when (item.backgroundType) {
        PickerShape.CIRCLE -> CircleShape
        PickerShape.SQUARE -> RectangleShape
        PickerShape.ROUNDED_SQUARE -> RoundedCornerShape(Dimensions.RADIUS_SIZE)
    }

    val icon = item.itemIcon()
    val label = item.itemLabel()

    // Padding is applied after clickable, so the ripple and tap area cover the whole padded cell,
    // not just its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .testTag("file_picker_grid_$typeTag")
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(),
            ) { onItemClick(item) }
            .padding(Dimensions.HALF_MARGIN),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ContentScale.Inside scales the painter down only if it is larger than LIST_ICON_SIZE.
        // The tint replaces the drawable's colors with itemIconColor.
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier
                .size(Dimensions.LIST_ICON_SIZE)
                .background(item.itemBackgroundColor, backgroundShape)
                .align(Alignment.CenterHorizontally),
            contentScale = ContentScale.Inside,
            colorFilter = ColorFilter.tint(item.itemIconColor),
        )

        // The label is centered under the icon even though the column aligns its children to the
        // start.
        Text(
            modifier = Modifier
                .wrapContentWidth()
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = Dimensions.HALF_MARGIN)
                .wrapContentHeight(),
            text = label,
            color = item.itemTextColor,
        )
    }
}
