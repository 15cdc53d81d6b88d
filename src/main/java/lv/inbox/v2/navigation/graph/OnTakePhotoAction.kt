/*
 * Starts a camera capture into a new cache file, exposed as a FileProvider URI and kept in shared
 * state so the camera result callback can find it.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

internal class OnTakePhotoAction(
    private val context: Context,
    private val cameraPickerLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val currentPhotoUri: MutableState<Uri?>,
) : () -> Unit {

    override fun invoke() {
        // The millisecond timestamp gives each capture its own file name.
        val photoFile = File(context.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        val photoUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            photoFile
        )
        // Set before launching, because the result callback reads this state and then clears it.
        currentPhotoUri.value = photoUri
        cameraPickerLauncher.launch(photoUri)
    }
}
