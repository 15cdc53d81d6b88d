/*
 * Prepares each picked WebDAV item for compose through the WebDAV view model. Only results that
 * are link requests become shared links in the compose view model; other kinds of request are
 * skipped without notice.
 */
package lv.inbox.v2.navigation.graph

import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.webdav.data.WebDavItem
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

/** Inserts shared links for the picked WebDAV items into the compose view model. */
internal class EmailLinkAttacher(
        private val webDavViewModel: WebDavViewModel,
        private val composeViewModel: ComposeViewModel,
        private val emailLinkIconDataUri: () -> String?,
) {
    suspend operator fun invoke(items: List<WebDavItem>) {
        for (item in items) {
            // Items are prepared one after another in list order, so links are inserted in the
            // order they were picked.
            val request = webDavViewModel.prepareFileForCompose(item)
            if (request is WebDavViewModel.ComposeRequest.Link) {
                // The icon data URI is fetched again for each link and may be null.
                composeViewModel.insertSharedLink(
                        request.url,
                        request.name,
                        emailLinkIconDataUri(),
                )
            }
        }
    }
}
