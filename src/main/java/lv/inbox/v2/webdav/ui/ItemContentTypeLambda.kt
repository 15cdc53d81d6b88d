package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

// Maps a grid index to the content type of the item at that index.
internal class ItemContentTypeLambda(
    private val contentType: (WebDavItem) -> Any?,
    private val items: List<WebDavItem>,
) : (Int) -> Any? {
    /**
     * A null content type is passed through unchanged; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
