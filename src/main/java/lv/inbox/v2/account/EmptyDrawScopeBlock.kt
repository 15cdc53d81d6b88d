package lv.inbox.v2.account

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Empty draw block handed to the quota progress indicator. */
private object EmptyDrawScopeBlock : (DrawScope) -> Unit {
    /**
     * A single stateless instance that draws nothing, shared by every use.
     */
    override fun invoke(drawScope: DrawScope): Unit {
        with(drawScope) { /* nothing to draw */
        }
    }
}
