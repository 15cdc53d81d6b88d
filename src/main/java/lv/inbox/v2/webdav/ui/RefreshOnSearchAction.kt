/*
 * Adapts a no-argument refresh callback to the keyboard-action signature and ignores the scope.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.text.KeyboardActionScope

internal class RefreshOnSearchAction(private val onRefresh: () -> Unit) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        onRefresh()
    }

}
