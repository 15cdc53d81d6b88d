/*
 * Resolves the icon and label shown for a picker entry. Each uses the entry's own value when it is
 * set, and otherwise a default chosen by its pickerType.
 */
package lv.inbox.v2.filepicker.data

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R

/**
 * A resource id of 0 counts as unset, so the drawable is picked from pickerType instead. For
 * example, an ImageGallery entry with itemIcon 0 gets ic_image.
 */
@Composable
fun ChooseListModel.itemIcon(): Painter = painterResource(
    itemIcon.takeIf { it != 0 } ?: when (pickerType) {
        PickerType.Camera -> R.drawable.ic_camera
        is PickerType.ImageGallery -> R.drawable.ic_image
        is PickerType.Video -> R.drawable.ic_videocam
        is PickerType.Document -> R.drawable.dark_collection
        is PickerType.VoiceRecorder -> R.drawable.mic_ic
        is PickerType.FromCloud -> R.drawable.dark_collection
    }
)

/**
 * Null and empty labels both fall back to the string resource for pickerType. A label made only of
 * spaces is still used as is.
 */
@Composable
fun ChooseListModel.itemLabel(): String =
    itemLabel.takeIf { !it.isNullOrEmpty() } ?: stringResource(
        when (pickerType) {
            PickerType.Camera -> R.string.take_photo
            is PickerType.ImageGallery -> R.string.take_gallery
            is PickerType.Video -> R.string.video
            is PickerType.Document -> R.string.document
            is PickerType.VoiceRecorder -> R.string.voice_recorder
            is PickerType.FromCloud -> R.string.from_cloud
        },
    )
