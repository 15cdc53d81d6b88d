/*
 * Handles the camera result: on success, it passes the pending photo URI from shared state to the
 * compose view model as a one-item list.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import lv.inbox.v2.compose.data.ComposeViewModel

internal class CameraPickerLauncherCallback(
    private val currentPhotoUri: MutableState<Uri?>,
    private val composeViewModel: ComposeViewModel,
    private val context: Context,
) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (success) {
            currentPhotoUri.value?.let { uri ->
                composeViewModel.onFilePathsListChange(listOf(uri), context)
            }
        }
        // Cleared even after a failed capture, so a later result never reuses a stale URI.
        currentPhotoUri.value = null
    }
}
