/*
 * Renders the send-attachment bottom sheet through a callable object. invoke passes the stored
 * attachment code to SendAttachment, along with a SendAttachmentSheetAction that holds the view
 * model, the coroutine scope, the sheet state and the MutableState flag for the sheet's
 * visibility.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import lv.inbox.v2.settings.SettingsViewModel

@OptIn(ExperimentalMaterial3Api::class)
class MiscPreferencesSendAttachmentContent(
    private val attachmentCode: Int,
    private val settingsViewModel: SettingsViewModel,
    private val coroutineScope: CoroutineScope,
    private val attachmentSheetState: SheetState,
    private val showSendAttachmentBottomSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // attachmentCode is forwarded as given, with no range check at this level.
        SendAttachment(
            attachmentCode = attachmentCode,
            action = SendAttachmentSheetAction(
                settingsViewModel = settingsViewModel,
                coroutineScope = coroutineScope,
                attachmentSheetState = attachmentSheetState,
                showSendAttachmentBottomSheet = showSendAttachmentBottomSheet,
            ),
        )
    }
}
