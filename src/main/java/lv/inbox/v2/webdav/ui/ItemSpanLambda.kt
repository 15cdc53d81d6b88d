package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import lv.inbox.v2.webdav.data.WebDavItem

// Maps a grid index to the span of the item at that index.
internal class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, WebDavItem) -> GridItemSpan,
    private val items: List<WebDavItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the item in the captured list and passes the scope on, so the span function can
     * read the grid's line size.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
