/*
 * Forwards shared URIs to the compose view model's multi-share handling.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import android.net.Uri
import lv.inbox.v2.compose.data.ComposeViewModel

internal suspend fun shareAttachments(
    attachments: List<Uri>?,
    attachment: Uri?,
    composeViewModel: ComposeViewModel,
    context: Context,
) {
    // A list takes priority, a lone URI is wrapped as a one-item list, and with neither nothing
    // happens.
    val effectiveAttachments = attachments ?: attachment?.let {
        listOf(it)
    }
    effectiveAttachments?.let { uriList ->
        composeViewModel.prepareMultipleShare(uriList, context)
    }
}
