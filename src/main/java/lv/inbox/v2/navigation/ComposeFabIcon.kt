/*
 * Picks the compose button's icon by mailbox: a Refresh vector for the outbox, otherwise the theme
 * module's envelope drawable.
 */
package lv.inbox.v2.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.theme.R

/**
 * Both branches use the same 28 dp size and white tint, so only the image differs between the two
 * mailboxes.
 */
@Composable
internal fun ComposeFabIcon(isOutbox: Boolean) {
    // The outbox shows refresh, matching its sync action. A null description leaves the icon
    // unlabeled for accessibility.
    if (isOutbox) {
        Icon(Icons.Filled.Refresh, null, Modifier.size(28.dp), Color.White)
    } else {
        Icon(painterResource(R.drawable.envelope_icon), null, Modifier.size(28.dp), Color.White)
    }
}
