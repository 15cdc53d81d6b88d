/*
 * Shows the contact import bottom sheet from settings. invoke takes the account from
 * SettingsViewModel, asks WelcomeScreenViewModel through AccountManager whether that account is
 * eligible, and passes the result to ContactImportBottomSheet together with a confirm action and a
 * dismiss action. The dismiss action gets the sheet state and the showContactImport flag, while
 * the confirm action gets only the coroutine scope and the welcome view model.
 */
package lv.inbox.v2.settings.ui

import android.accounts.AccountManager
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.SheetState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import lv.inbox.v2.settings.SettingsViewModel
import lv.inbox.v2.welcome.data.WelcomeScreenViewModel
import lv.inbox.v2.welcome.ui.ContactImportBottomSheet

@OptIn(ExperimentalMaterial3Api::class)
class OtherSectionContactImportContent(
    private val welcomeScreenViewModel: WelcomeScreenViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val coroutineScope: CoroutineScope,
    private val contactImportSheetState: SheetState,
    private val showContactImport: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        // The account must be non-null whenever this content is composed, because a null account
        // throws here.
        val account = settingsViewModel.account!!
        val accountManager = AccountManager.get(context)
        // Eligibility is not remembered, so it is computed again on every recomposition.
        val isEligible = welcomeScreenViewModel.isMailPlus(account, accountManager)
        ContactImportBottomSheet(
            null,
            viewModel = welcomeScreenViewModel,
            isEligible = isEligible,
            confirmAction = OtherSectionContactImportConfirmAction(
                coroutineScope = coroutineScope,
                welcomeScreenViewModel = welcomeScreenViewModel,
            ),
            dismissAction = OtherSectionContactImportDismissAction(
                coroutineScope = coroutineScope,
                contactImportSheetState = contactImportSheetState,
                showContactImport = showContactImport,
            ),
        )
    }
}
