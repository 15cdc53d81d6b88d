/*
 * A lazy-grid span callback that returns the scope's maxLineSpan, so an item fills a whole line of
 * the grid.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FullLineSpan : Function1<LazyGridItemSpanScope, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(scope.maxLineSpan)
    }
}
