/*
 * Uploads an image chosen by Uri as the avatar of the account held by the authentication view
 * model, and marks the upload as not temporary.
 */
package lv.inbox.v2.navigation

import android.content.Context
import android.net.Uri
import lv.inbox.v2.login.AuthenticationViewModel
import lv.inbox.v2.userdata.data.UserDataViewModel

internal class UploadAvatarFromUri(
    private val userDataViewModel: UserDataViewModel,
    private val context: Context,
    private val authenticationViewModel: AuthenticationViewModel,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Expects an account to be signed in; the account is read again on each invocation.
        val account = authenticationViewModel.account!!
        userDataViewModel.uploadAvatar(
            context = context,
            uri = uri,
            isTemp = false,
            account = account,
        )
    }
}
