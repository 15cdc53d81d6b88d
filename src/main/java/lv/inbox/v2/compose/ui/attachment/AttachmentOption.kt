/*
 * One attachment menu row: picker type, icon, label string resource and test-tag suffix.
 */
package lv.inbox.v2.compose.ui.attachment

import androidx.annotation.DrawableRes
import lv.inbox.v2.filepicker.data.PickerType

internal data class AttachmentOption(
    val pickerType: PickerType,
    @DrawableRes val icon: Int,
    val labelRes: Int,
    val tag: String,
)
