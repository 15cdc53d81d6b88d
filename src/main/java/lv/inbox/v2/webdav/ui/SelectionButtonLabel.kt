/*
 * Reads selectionMode during composition, so flipping that state recomposes the label with new
 * text and color.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R

// Top-bar button label: "Select" normally, red "Cancel" once selection is active.
private class SelectionButtonLabel(
    private val selectionMode: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(
            stringResource(if (selectionMode.value) R.string.cancel else R.string.webdav_select),
            color = if (selectionMode.value) {
                InboxRed
            } else {
                // The theme's onSurface color lets the idle label follow the current light or dark
                // scheme.
                MaterialTheme.colorScheme.onSurface
            },
        )
    }
}
