/*
 * Turns each compose request from the view model's flow into a compose_message route and navigates
 * there. Attachment requests pass a file URI, and link requests pass a URL, a name and a size
 * flag.
 */
package lv.inbox.v2.webdav.ui

import android.net.Uri
import androidx.navigation.NavController
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

internal class ComposeRequestCollector(private val navController: NavController?) : FlowCollector<WebDavViewModel.ComposeRequest> {
    override suspend fun emit(value: WebDavViewModel.ComposeRequest) {
        // Each value is URI-encoded, so characters such as & or = inside a URL or name cannot
        // break the query into extra parameters.
        val route = when (value) {
            is WebDavViewModel.ComposeRequest.Attachment ->
                "compose_message?attachment=${Uri.encode(value.fileUri)}"
            is WebDavViewModel.ComposeRequest.Link ->
                "compose_message?bodyLink=${Uri.encode(value.url)}&bodyLinkName=${Uri.encode(value.name)}&bodyLinkSizeExceeded=${value.sizeExceeded}"
        }
        // With a null controller the request is dropped.
        navController?.navigate(route)
    }
}
