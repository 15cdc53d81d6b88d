package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

/**
 * The path is the row key; LazyColumn requires keys unique within one listing.
 */
private object ItemPathKey : (WebDavItem) -> Any {
    override fun invoke(item: WebDavItem): Any = item.path
}
