/*
 * Shows a 200dp rounded card that lists five attachment sources in a fixed order: gallery, camera,
 * document, cloud and voice recorder. AttachmentMenuItem draws each row, and a tap only passes
 * that row's PickerType to clickedType, so opening a picker or closing the sheet is up to the
 * caller. Colors are read from LocalAppCustomResources during composition, and fixed test tags let
 * UI tests find the sheet and each row.
 */
package lv.inbox.v2.compose.ui.attachment

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.v2.filepicker.data.PickerType

@Composable
fun AttachmentSheetDialog(
    modifier: Modifier = Modifier,
    clickedType: (PickerType) -> Unit,
) {
    // The order of this list is the order on screen, and each tag value becomes part of its row's
    // test tag, so changing a tag changes the name a test must query.
    val options = listOf(
        AttachmentOption(
            pickerType = PickerType.ImageGallery,
            icon = R.drawable.ic_attach_gallery,
            labelRes = R.string.take_gallery,
            tag = "image_gallery",
        ),
        AttachmentOption(
            pickerType = PickerType.Camera,
            icon = R.drawable.ic_attach_camera,
            labelRes = R.string.take_photo_action,
            tag = "camera",
        ),
        AttachmentOption(
            pickerType = PickerType.Document,
            icon = R.drawable.ic_attach_files,
            labelRes = R.string.webdav_files,
            tag = "document",
        ),
        AttachmentOption(
            pickerType = PickerType.FromCloud,
            icon = R.drawable.ic_attach_cloud,
            labelRes = R.string.from_cloud,
            tag = "from_cloud",
        ),
        AttachmentOption(
            pickerType = PickerType.VoiceRecorder,
            icon = R.drawable.ic_attach_mic,
            labelRes = R.string.voice_recorder,
            tag = "voice_recorder",
        ),
    )

    // The width is fixed rather than sized to the content, so a long label is cut short by the
    // row's ellipsis instead of widening the card.
    Surface(
        modifier = modifier
            .width(200.dp)
            .testTag("compose_attachment_sheet"),
        shape = RoundedCornerShape(8.dp),
        color = Color(LocalAppCustomResources.current.attachmentBackGround),
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each onClick lambda captures its own option, so a tap reports the picker type of the
            // row that was tapped.
            options.forEach { option ->
                AttachmentMenuItem(
                    option = option,
                    onClick = { clickedType(option.pickerType) },
                )
            }
        }
    }
}

@Composable
private fun AttachmentMenuItem(
    option: AttachmentOption,
    onClick: () -> Unit,
) {
    // The same color value tints both the icon and the label text, so the two always match.
    val labelColor = Color(LocalAppCustomResources.current.lightModeLabelPrimary)
    // clickable comes before height and padding, so the whole 48dp-tall, full-width row, padding
    // included, takes taps; for the camera row the tag is "compose_attachment_option_camera".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .height(48.dp)
            .padding(start = 8.dp, end = 12.dp)
            .testTag("compose_attachment_option_${option.tag}"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description keeps the icon out of accessibility output, and the label Text beside
        // it carries the meaning.
        Icon(
            painter = painterResource(id = option.icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = labelColor,
        )
        // The weight gives the label the space the row has left: 200dp minus 20dp of padding, the
        // 24dp icon and 12dp of spacing leaves 144dp, and text longer than that is cut to one line
        // with an ellipsis.
        Text(
            text = stringResource(id = option.labelRes),
            modifier = Modifier.weight(1f),
            color = labelColor,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Renders the sheet with a no-op callback, and showSystemUi draws it inside a device frame.
 */
@Preview(showSystemUi = true)
@Composable
private fun AttachmentSheetDialogPreview() {
    AttachmentSheetDialog(clickedType = {})
}
