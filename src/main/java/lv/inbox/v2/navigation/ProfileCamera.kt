/*
 * Starts the system camera preview as soon as CameraShow enters composition and routes the
 * returned Bitmap, or its absence, to one of two callbacks.
 */
package lv.inbox.v2.navigation

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Takes one picture for the profile avatar; no picture (cancelled) calls [onDismiss]. */
@Composable
internal fun CameraShow(onProfileImage: (Bitmap) -> Unit, onDismiss: () -> Unit) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) onProfileImage(bitmap) else onDismiss()
    }
    // Keyed on Unit, the launch happens once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { launcher.launch(null) }
}
