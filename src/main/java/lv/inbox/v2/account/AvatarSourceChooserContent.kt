/*
 * Builds the avatar source chooser as a full-width column with two menu rows and bottom spacing.
 * The camera row only calls the creator's callback. The gallery row launches the system photo
 * picker. The picked Uri goes to the result callback the launcher was registered with, not to this
 * class.
 */
package lv.inbox.v2.account

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R

/** Render the contents of the avatar picker chooser sheet. */
internal class AvatarSourceChooserContent(
    private val onShowCameraClick: () -> Unit,
    private val photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside an enclosing
     * Column, such as a sheet's content block.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("avatar_source_chooser"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AccountMenu(
                onClick = { onShowCameraClick() },
                textResource = R.string.take_photo,
                painterResource = 0,
                modifier = Modifier.testTag("avatar_source_camera"),
            )
            // ImageOnly limits the picker to still images, so videos cannot be picked as an
            // avatar.
            AccountMenu(
                onClick = {
                    photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                textResource = R.string.take_gallery,
                painterResource = 0,
                modifier = Modifier.testTag("avatar_source_gallery"),
            )

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
