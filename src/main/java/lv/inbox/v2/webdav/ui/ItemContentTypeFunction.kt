/*
 * Maps a list index to a content type by applying the given mapper to items[i].
 */
package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

private class ItemContentTypeFunction(
    private val contentType: (WebDavItem) -> Any?,
    private val items: List<WebDavItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
