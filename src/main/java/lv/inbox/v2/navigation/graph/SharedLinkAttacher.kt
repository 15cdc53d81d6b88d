/*
 * Passes an optional shared body link to the compose view model, together with its name, an icon
 * data URI and an optional size warning.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context

import lv.inbox.mailapp.R
import lv.inbox.v2.compose.data.ComposeViewModel

/** Attaches a shared link to the compose view model. */
internal class SharedLinkAttacher(
        private val bodyLink: String?,
        private val composeViewModel: ComposeViewModel,
        private val bodyLinkName: String?,
        private val emailLinkIconDataUri: () -> String?,
        private val bodyLinkSizeExceeded: Boolean,
        private val context: Context,
) {
    operator fun invoke() {
        // Nothing happens when bodyLink is null; bodyLinkName and the icon may still be null.
        bodyLink?.let {
            composeViewModel.attachSharedLink(
                    it,
                    bodyLinkName,
                    emailLinkIconDataUri(),
                    if (bodyLinkSizeExceeded) {
                        // When the size limit is exceeded, the warning is a localized string
                        // resource.
                        context.getString(R.string.webdav_email_link_size_exceeded)
                    } else {
                        // When the size is within the limit, null is passed, so no warning is
                        // attached.
                        null
                    },
            )
        }
    }
}
