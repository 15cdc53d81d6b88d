package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Lets the message item take the whole grid row.
internal object MessageItemSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * maxLineSpan is the grid's full column count, so a 3-column grid gives span 3.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan =
            GridItemSpan(scope.maxLineSpan)
}
