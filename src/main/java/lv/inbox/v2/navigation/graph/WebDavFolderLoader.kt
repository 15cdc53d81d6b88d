package lv.inbox.v2.navigation.graph

import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/** Bridges the cloud-picker's folder-load callback to the WebDAV view model. */
internal class WebDavFolderLoader(private val webDavViewModel: WebDavViewModel) :
        suspend (WebDavItem) -> List<WebDavItem> {
    /**
     * Implements the suspend function type, so an instance can be passed directly as the callback.
     */
    override suspend fun invoke(item: WebDavItem): List<WebDavItem> {
        return webDavViewModel.getFolderContents(item)
    }
}
