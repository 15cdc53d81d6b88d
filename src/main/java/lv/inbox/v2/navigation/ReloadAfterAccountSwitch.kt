/*
 * Resets and reloads per-account data after an account switch. It clears the labels, makes Inbox
 * the active folder and sends an OnSwitchAccount event along with the currently selected sync
 * folder. After that it fetches labels from the server and reloads the quota.
 */
package lv.inbox.v2.navigation

import android.accounts.Account
import androidx.compose.runtime.State
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.folderlist.model.Folder
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.messagelist.ui.screens.EnvelopeListEvents
import lv.inbox.v2.prefs.PrefsViewModel

internal class ReloadAfterAccountSwitch(
    private val labelsViewModel: LabelsViewModel,
    private val folderViewModel: FolderViewModel,
    private val envelopeViewModel: EnvelopeListViewModel,
    private val account: Account,
    private val userQuotaViewModel: PrefsViewModel,
    private val selectedFolderForSync: State<String>,
) : () -> Unit {
    override fun invoke() {
        // Labels are cleared first, so the server fetch below starts from an empty set for the new
        // account.
        labelsViewModel.clearLabels()
        folderViewModel.setActiveFolder(Folder.INBOX)
        // selectedFolderForSync.value is read at invocation time, so the folder selected at that
        // moment is the one sent.
        envelopeViewModel.onTriggerEnvelopeEvents(
            event = EnvelopeListEvents.OnSwitchAccount(account),
            selectedFolder = selectedFolderForSync.value,
        )
        labelsViewModel.getLabelsFromServer()
        userQuotaViewModel.loadQuota()
    }
}
