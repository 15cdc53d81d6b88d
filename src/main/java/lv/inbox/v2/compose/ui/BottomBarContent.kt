/*
 * Adapts compose-screen state into the callbacks that BottomBar expects, so the bar reports clicks
 * only by flipping shared boolean flags that other code observes. Each constructor flag is held by
 * reference, and every callback writes into the same MutableState the caller owns. Wrappers and
 * lambdas are built inside remember, so BottomBar gets the same instances on each recomposition
 * instead of new ones.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import lv.inbox.v2.compose.data.ComposeViewModel

/**
 * Every MutableState here belongs to the caller; this class only sets them and never reads them
 * back.
 */
class BottomBarContent(
    private val composeViewModel: ComposeViewModel,
    private val onShowCloudPicker: () -> Unit,
    private val navController: NavController,
    private val onCameraClick: MutableState<Boolean>,
    private val onImageGalleryClick: MutableState<Boolean>,
    private val onDocumentClick: MutableState<Boolean>,
    private val onVoiceRecordingClick: MutableState<Boolean>,
    private val checkStoragePermission: MutableState<Boolean>,
    private val showAttachmentPicker: MutableState<Boolean>,
    private val exceedSizeShow: MutableState<Boolean>,
    private val emptySubject: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Cloud picking and navigation are passed straight through, while every other action
        // becomes a flag write.
        BottomBar(
            composeViewModel = composeViewModel,
            onCameraClick = remember { CameraClickFlag(onCameraClick) },
            onImageGalleryClick = remember { GalleryClickFlag(onImageGalleryClick) },
            onDocumentClick = remember { DocumentClickFlag(onDocumentClick) },
            onVoiceRecordingClick = remember { VoiceRecordingClickFlag(onVoiceRecordingClick) },
            onShowAttachmentPicker = remember {
                {
                    // Asks for the storage permission check, closes the attachment picker and ends
                    // any voice recording.
                    checkStoragePermission.value = true
                    showAttachmentPicker.value = false
                    onVoiceRecordingClick.value = false
                }
            },
            onFromCloudClick = onShowCloudPicker,
            exceedSizeShow = remember { { exceedSizeShow.value = true } },
            emptySubject = remember { { emptySubject.value = true } },
            navController = navController,
        )
    }
}
