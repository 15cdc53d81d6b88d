/*
 * Uploads a camera bitmap as the current account's avatar with isTemp set to true, then closes the
 * camera.
 */
package lv.inbox.v2.navigation

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.userdata.data.UserDataViewModel

internal class UploadCapturedAvatar(
    private val userDataViewModel: UserDataViewModel,
    private val context: Context,
    private val authenticationViewModel: AuthenticationViewModel,
    private val showCamera: MutableState<Boolean>,
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        // Requires authenticationViewModel.account to be set, as in UploadAvatarFromUri.
        val account = authenticationViewModel.account!!
        userDataViewModel.uploadAvatar(
            context = context,
            bitmap = bitmap,
            isTemp = true,
            account = account,
        )
        // The camera is closed once the upload call returns; whether the upload has finished by
        // then depends on uploadAvatar.
        showCamera.value = false
    }
}
