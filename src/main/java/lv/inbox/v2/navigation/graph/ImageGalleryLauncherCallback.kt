/*
 * Passes images from the visual media picker to the compose view model; unlike the document
 * callback, it forwards empty lists too.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import android.net.Uri
import lv.inbox.v2.compose.data.ComposeViewModel

internal class ImageGalleryLauncherCallback(
    private val composeViewModel: ComposeViewModel,
    private val context: Context,
) : (List<@JvmSuppressWildcards Uri>) -> Unit {

    override fun invoke(uris: List<@JvmSuppressWildcards Uri>) {
        composeViewModel.onFilePathsListChange(uris, context)
    }
}
