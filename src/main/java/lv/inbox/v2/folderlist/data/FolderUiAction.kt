package lv.inbox.v2.folderlist.data

import lv.inbox.v2.folderlist.model.FolderModel

/**
 * UI commands delivered through [FolderUiBridge].
 */
sealed class FolderUiAction {

    /** Replaces the folder list. */
    data class ReplaceFolders(val items: List<FolderModel>) : FolderUiAction()

    /** Recomputes recents. */
    data object RecalculateRecents : FolderUiAction()
}
