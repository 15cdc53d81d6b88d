/*
 * Shows a fully expanded sheet that lists folders as tappable rows, with a cancel row last. A tap
 * reports the folder, and the caller closes the sheet. The outbox is always left out here,
 * whatever list is passed in.
 */
package lv.inbox.v2.messagelist.ui.screens.bottombar

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.folderlist.model.FolderModel

/** The folders the selected messages can be moved to. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoveToBottomNavigationSheet(
    themeMode: String,
    onFolderClicked: (FolderModel) -> Unit,
    folderList: List<FolderModel>,
    onCancel: () -> Unit,
) {
    // Folder.displayName needs a Context to turn a full name into display text.
    val context = LocalContext.current
    JetPackComposeTheme(themeMode) {
        ModalBottomSheet(
            onDismissRequest = onCancel,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            LazyColumn(Modifier.navigationBarsPadding().testTag("move_to_sheet")) {
                // Rows are keyed by full name, so full names must be unique in the list, because a
                // lazy list rejects duplicate keys.
                items(folderList.filter { it.fullname != Folder.OUTBOX }, key = { it.fullname }) { folder ->
                    SheetRow(Folder.displayName(folder.fullname, context), "move_to_${folder.fullname}") {
                        onFolderClicked(folder)
                    }
                }
                item { SheetRow(stringResource(R.string.cancel), "move_to_cancel", onCancel) }
            }
        }
    }
}
