/*
 * Commits the envelope list's pending deletions and then reloads the data shown for the given
 * account. Invoking it builds a ReloadAfterAccountSwitch for that account and hands it to
 * commitPendingDeletions as the onCommitted callback, so whether and when the reload runs is
 * decided by that call.
 */
package lv.inbox.v2.navigation

import android.accounts.Account
import android.content.Context
import androidx.compose.runtime.State
import lv.inbox.v2.folderlist.data.FolderViewModel
import lv.inbox.v2.labels.data.server.LabelsViewModel
import lv.inbox.v2.messagelist.data.EnvelopeListViewModel
import lv.inbox.v2.prefs.PrefsViewModel

internal class CommitDeletionsThenReload(
    private val envelopeViewModel: EnvelopeListViewModel,
    private val context: Context,
    private val labelsViewModel: LabelsViewModel,
    private val folderViewModel: FolderViewModel,
    private val userQuotaViewModel: PrefsViewModel,
    private val selectedFolderForSync: State<String>,
) : (Account) -> Unit {
    /**
     * selectedFolderForSync is passed on as State rather than as its current value, so the folder
     * is read when the reload runs, not when this is invoked.
     */
    override fun invoke(account: Account) {
        envelopeViewModel.commitPendingDeletions(
            context = context,
            onCommitted = ReloadAfterAccountSwitch(
                labelsViewModel = labelsViewModel,
                folderViewModel = folderViewModel,
                envelopeViewModel = envelopeViewModel,
                account = account,
                userQuotaViewModel = userQuotaViewModel,
                selectedFolderForSync = selectedFolderForSync,
            ),
        )
    }
}
