/*
 * Maps each WebDavItem to its path for use as a key.
 */
package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

internal object ItemPathKey : (WebDavItem) -> Any {
    override fun invoke(item: WebDavItem): Any {
        return item.path
    }

}
