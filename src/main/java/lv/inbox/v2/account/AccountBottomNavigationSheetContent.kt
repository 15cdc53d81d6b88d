/*
 * Builds the account bottom sheet as one scrollable column, top to bottom: the active account
 * card, a quota card once user data has loaded, a divider, one card per other account, an
 * add-account row, a divider and a sign-out row. All data and callbacks arrive through the
 * constructor, and Content only reads them. Content is a ColumnScope extension, so it must be
 * called inside a Column scope. Each section carries a testTag, and the sign-out row calls
 * onLogOut and then onBackClick.
 */
package lv.inbox.v2.account

import android.accounts.Account
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.R as ThemeR
import lv.inbox.v2.folderlist.model.AccountWithRecent
import lv.inbox.v2.prefs.PrefsViewModel
import lv.inbox.v2.userdata.data.UserDataViewModel

/**
 * Holds the sheet's inputs. foldersRecents is looked up by account name, so its entries must use
 * the same name strings as activeAccount and otherAccounts.
 */
@Suppress("FunctionName")
internal class AccountBottomNavigationSheetContent(
    private val userDataViewModel: UserDataViewModel,
    private val activeAccount: Account,
    private val context: Context,
    private val foldersRecents: List<AccountWithRecent>,
    private val themeMode: String,
    private val onMediaSelected: (Uri) -> Unit,
    private val onBackClick: () -> Unit,
    private val onShowCameraClick: () -> Unit,
    private val quotaViewModel: PrefsViewModel,
    private val onPurchaseClick: () -> Unit,
    private val otherAccounts: List<Account>,
    private val onAddAccountClick: () -> Unit,
    private val onLogOut: () -> Unit,
    private val onShowAvatarSheet: () -> Unit,
    private val onAccountSwitchClick: (Account) -> Unit,
) {
    /**
     * Recomposes when userData emits. Recent counts are looked up again on each composition.
     */
    @Composable
    fun ColumnScope.Content() {
        // Limit the sheet to 90% of the screen height.
        val maxSheetHeight = LocalConfiguration.current.screenHeightDp.dp * 0.9f

        // The initial value is null, so the quota card stays hidden until the flow emits its first
        // user data.
        val userData by userDataViewModel.getUserDataFlow(activeAccount, context)
            .collectAsState(initial = null)

        // The scroll state is remembered, so the scroll position survives recomposition.
        val scrollState = rememberScrollState()
        // The column wraps its content but is capped at maxSheetHeight, and verticalScroll handles
        // any overflow. For example, a screen 800dp high caps the sheet at 720dp, and anything
        // beyond that scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .heightIn(max = maxSheetHeight)
                .verticalScroll(scrollState)
                .testTag("account_sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Takes the first entry whose account equals the active account's name. With no match
            // the count falls back to 0L, so the card always receives a number.
            val activeRecent = foldersRecents.find {
                it.account == activeAccount.name
            }?.recent ?: 0L

            // Active account
            AccountCard(
                userDataViewModel,
                account = activeAccount,
                themeMode = themeMode,
                recent = activeRecent,
                onMediaSelected = AccountSheetMediaSelectedAndBack(
                    onMediaSelected,
                    onBackClick
                ), // Upload photo
                onShowCameraClick = AccountSheetCameraAndBack(
                    onShowCameraClick,
                    onBackClick
                ), // Take photo
                onAccountSelectClick = AccountSheetIgnoreAccount, // No-op for active account (already selected)
                onMediaClick = MediaClickAction(onShowAvatarSheet),
                tag = "account_sheet_active_account"
            )

            // Quota indicator + purchase action
            userData?.let { ud ->
                UserQuotaCard(
                    userData = ud,
                    quotaViewModel = quotaViewModel,
                    onPurchaseClick = AccountSheetPurchaseAndBack(onPurchaseClick, onBackClick),
                    Modifier.testTag("account_sheet_quota"),
                )
            }

            // The 16dp padding applies on all sides, so this divider is inset and spaced, unlike
            // the full-width divider above sign-out.
            HorizontalDivider(modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth())

            // Other accounts
            if (otherAccounts.isNotEmpty()) {
                // Each other account gets its own card, looked up by name in the same way as the
                // active one. Every card is followed by a 16dp spacer, including the last.
                otherAccounts.forEach { otherAccount ->
                    val otherRecent = foldersRecents.find {
                        it.account == otherAccount.name
                    }?.recent ?: 0L

                    // This card's select action switches to otherAccount. Its camera action is
                    // AccountSheetNoOp, so taking a photo is only wired for the active account.
                    AccountCard(
                        userDataViewModel,
                        account = otherAccount,
                        themeMode = themeMode,
                        recent = otherRecent,
                        onMediaSelected = AccountSheetMediaOnly(onMediaSelected),
                        onShowCameraClick = AccountSheetNoOp, // No-op
                        onAccountSelectClick = AccountSheetAccountSwitchAndBack(onAccountSwitchClick, onBackClick), // Switch account, close sheet
                        onMediaClick = MediaClickAction(onShowAvatarSheet),
                        tag = "account_sheet_account_" +
                            otherAccount.name.replace("@", "_").replace(".", "_")
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            AccountMenu(
                onAddAccountClick,
                textResource = R.string.add_account,
                painterResource = ThemeR.drawable.add_account_icon,
                modifier = Modifier.testTag("account_sheet_add_account")
            )

            HorizontalDivider(modifier = Modifier.fillMaxWidth())

            Spacer(modifier = Modifier.height(8.dp))

            AccountMenu(
                {
                    // onLogOut runs before onBackClick, so the sign-out request is issued before
                    // the sheet is told to close.
                    onLogOut()
                    onBackClick()
                },
                textResource = R.string.sign_out,
                painterResource = ThemeR.drawable.sign_out_icon,
                modifier = Modifier.testTag("account_sheet_sign_out")
            )

            Spacer(modifier = Modifier.height(16.dp))
        }

    }
}
