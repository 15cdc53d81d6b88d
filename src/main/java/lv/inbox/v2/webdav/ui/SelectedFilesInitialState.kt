/*
 * Initializer that builds an empty selection of WebDAV items; each call returns a new MutableState
 * instance.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import lv.inbox.v2.webdav.data.WebDavItem

internal object SelectedFilesInitialState : Function0<MutableState<Set<WebDavItem>>> {
    override fun invoke(): MutableState<Set<WebDavItem>> {
        return mutableStateOf(emptySet())
    }
}
