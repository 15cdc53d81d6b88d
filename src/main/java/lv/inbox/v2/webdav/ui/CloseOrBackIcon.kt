package lv.inbox.v2.webdav.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// The close icon when viewing root, or a back-arrow when nested in a subfolder.
private class CloseOrBackIcon(
    private val atRoot: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The same atRoot flag picks both the glyph and its content description, so screen readers
        // announce the actual action.
        Icon(
            if (atRoot) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
            if (atRoot) "Close" else "Back",
        )
    }
}
