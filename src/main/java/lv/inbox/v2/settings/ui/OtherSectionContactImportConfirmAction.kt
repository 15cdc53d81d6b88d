/*
 * Runs the welcome screen's contact import in a coroutine of the caller's scope, so the click
 * returns at once.
 */
package lv.inbox.v2.settings.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import lv.inbox.v2.welcome.data.WelcomeScreenViewModel

/** Starts the contact import. */
class OtherSectionContactImportConfirmAction(
    private val coroutineScope: CoroutineScope,
    private val welcomeScreenViewModel: WelcomeScreenViewModel,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch { welcomeScreenViewModel.importContacts() }
    }
}
