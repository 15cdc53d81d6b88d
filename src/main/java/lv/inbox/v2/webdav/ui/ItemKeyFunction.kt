package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

// LazyColumn stability keys/content types: delegate to the per-item mappers by index.
private class ItemKeyFunction(
    private val key: (WebDavItem) -> Any,
    private val items: List<WebDavItem>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items, so the list's item count must equal items.size.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
