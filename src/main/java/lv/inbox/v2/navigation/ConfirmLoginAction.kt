/*
 * Hides the subscription dialog by setting the shared flag to false, then asks the user data view
 * model to load user data from login using the held context.
 */
package lv.inbox.v2.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.userdata.data.UserDataViewModel

internal class ConfirmLoginAction(
    private val userDataViewModel: UserDataViewModel,
    private val context: Context,
    private val showSubscriptionDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubscriptionDialogDelegate.value = false
        userDataViewModel.getUserDataFromLogin(context)
    }
}
