/*
 * Shows an error message as one grid item, in the theme's error colour with medium body text. The
 * 16dp horizontal padding matches the search field's inset, so the two line up.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ErrorMessageItem(private val message: String) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }

}
