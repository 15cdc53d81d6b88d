/*
 * Forwards documents chosen with the document launcher to the compose view model.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import android.net.Uri
import lv.inbox.v2.compose.data.ComposeViewModel

internal class DocumentLauncherCallback(
    private val composeViewModel: ComposeViewModel,
    private val context: Context,
) : (List<@JvmSuppressWildcards Uri>) -> Unit {

    override fun invoke(uris: List<@JvmSuppressWildcards Uri>) {
        // An empty list, as on a cancelled pick, is ignored.
        if (uris.isNotEmpty()) {
            composeViewModel.onFilePathsListChange(uris, context)
        }
    }
}
