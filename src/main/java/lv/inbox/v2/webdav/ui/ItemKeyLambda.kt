package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

// Maps a grid index to the key of the item at that index.
internal class ItemKeyLambda(
    private val key: (WebDavItem) -> Any,
    private val items: List<WebDavItem>,
) : (Int) -> Any {
    /**
     * Index must be below items.size, which is the count the grid is given, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
