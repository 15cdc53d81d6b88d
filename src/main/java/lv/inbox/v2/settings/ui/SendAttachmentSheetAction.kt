/*
 * Saves the picked code first, so it is stored even if the sheet animation is cut short. The
 * visibility flag is cleared only when the hide coroutine completes, whether normally or by
 * cancellation, so the sheet animates out before it leaves composition.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.settings.SettingsViewModel

/** Saves the chosen send-attachment mode, then closes its sheet. */
@OptIn(ExperimentalMaterial3Api::class)
class SendAttachmentSheetAction(
    private val settingsViewModel: SettingsViewModel,
    private val coroutineScope: CoroutineScope,
    private val attachmentSheetState: SheetState,
    private val showSendAttachmentBottomSheet: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        settingsViewModel.saveAttachmentCode(code)
        coroutineScope.launch { attachmentSheetState.hide() }.invokeOnCompletion {
            showSendAttachmentBottomSheet.value = false
        }
    }
}
