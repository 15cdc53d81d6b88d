/*
 * Renders the message composer and, while the shared showCloudPicker flag is true, a bottom sheet
 * for picking cloud files above it. Every launcher, view model and state object comes in through
 * the constructor, and invoke only wires them into the two composables. Saving a draft first asks
 * the compose view model to save and exit, then refreshes the current folder's envelope list. The
 * opener and closer callbacks flip that same flag, so opening the picker triggers a recomposition
 * that shows the sheet, and dismissing it removes the sheet.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import lv.inbox.mailapp.R
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.VoiceRecorderViewModel
import lv.inbox.v2.compose.ui.ComposableLayout
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.ui.CloudFilePickerBottomSheet
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/** [ComposableLayout] plus optional [CloudFilePickerBottomSheet]. */
@OptIn(ExperimentalMaterial3Api::class)
internal class ComposeMessageGraphContent(
    private val composeViewModel: ComposeViewModel,
    private val voiceRecorderViewModel: VoiceRecorderViewModel,
    private val permissionViewModel: PermissionViewModel,
    private val imageGalleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    private val onTakePhoto: () -> Unit,
    private val documentLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmSuppressWildcards Uri>>,
    private val navController: NavHostController,
    private val cloudPickerSheetState: SheetState,
    private val cloudPickerRoot: WebDavItem,
    private val context: Context,
    private val webDavViewModel: WebDavViewModel,
    private val folder: String?,
    private val envelopeViewModel: EnvelopeListViewModel,
    private val showCloudPicker: MutableState<Boolean>,
    private val emailLinkIconDataUri: () -> String?,
) {

    @Composable
    operator fun invoke() {
        // The picker callbacks are wrapped in remember, so the same lambda instance is kept across
        // recompositions; onSaveDraft is rebuilt each time.
        ComposableLayout(
            composeViewModel = composeViewModel,
            voiceRecorderViewModel = voiceRecorderViewModel,
            permissionViewModel = permissionViewModel,
            imageGalleryLauncher = imageGalleryLauncher,
            onTakePhoto = onTakePhoto,
            documentLauncher = documentLauncher,
            navController = navController,
            onSaveDraft = {
                composeViewModel.onSaveDraftAndExit(context)
                FolderRefreshLauncher(folder ?: "", envelopeViewModel)()
            },
            onShowCloudPicker = remember { { CloudPickerOpener(showCloudPicker)() } },
        )

        // The sheet stays in composition only while the flag is true, and onDismiss sets it back
        // to false.
        if (showCloudPicker.value) {
            // onLoadContents gets a new WebDavFolderLoader on each recomposition, and picked files
            // go through EmailLinkAttacher together with the icon data URI supplier.
            CloudFilePickerBottomSheet(
                sheetState = cloudPickerSheetState,
                rootFolder = cloudPickerRoot,
                rootTitle = context.getString(R.string.webdav_files),
                onLoadContents = WebDavFolderLoader(webDavViewModel),
                onPickFiles = { EmailLinkAttacher(webDavViewModel, composeViewModel, emailLinkIconDataUri)(it) },
                onDismiss = remember { { CloudPickerCloser(showCloudPicker)() } },
            )
        }
    }
}
