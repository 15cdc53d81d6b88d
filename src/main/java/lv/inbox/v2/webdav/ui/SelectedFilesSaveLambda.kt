/*
 * Save step of a Saver that reduces the selected items to their path strings.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.saveable.SaverScope
import lv.inbox.v2.webdav.data.WebDavItem

internal object SelectedFilesSaveLambda : Function2<SaverScope, Set<WebDavItem>, ArrayList<String>?> {
    override fun invoke(saver: SaverScope, selection: Set<WebDavItem>): ArrayList<String>? {
        // An empty selection saves an empty list, never null.
        return ArrayList(selection.map { it.path })
    }
}
