/*
 * Provides a shared navigation slot that draws the filled back arrow, described as "Back" for
 * accessibility services.
 */
package lv.inbox.v2.message.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MessageViewBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.ArrowBack,
        contentDescription = "Back"
    )
}
