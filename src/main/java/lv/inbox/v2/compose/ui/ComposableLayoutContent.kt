/*
 * Lays out the compose screen in a fixed order: top menu, alias, the three recipient fields,
 * subject, attachments and the message editor, all backed by one ComposeViewModel. The To, Cc and
 * Bcc fields get identical wiring: a lambda that writes showExtendedContact, one that sets
 * onBackPressDialogShow to true, the permission model, the contact sync flag and the sync sheet
 * callback.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel


class ComposableLayoutContent(
    private val composeViewModel: ComposeViewModel,
    private val permissionViewModel: PermissionViewModel,
    private val onRequestContactSyncSheet: () -> Unit,
    private val onBackPressDialogShow: MutableState<Boolean>,
    private val showExtendedContact: MutableState<Boolean>,
    private val isContactSyncOn: State<Boolean?>
) {
    @Composable
    fun Content() {
        TopMenu(BackPressDialogOpenAction(onBackPressDialogShow))
        Alias(composeViewModel)
        // A null isContactSyncOn value is passed as false, so each recipient field gets a plain
        // boolean.
        ToField(
            composeViewModel,
            { showExtendedContact.value = it },
            { onBackPressDialogShow.value = true },
            permissionViewModel,
            isContactSyncOn.value ?: false,
            onRequestContactSyncSheet
        )
        CcField(
            composeViewModel,
            { showExtendedContact.value = it },
            { onBackPressDialogShow.value = true },
            permissionViewModel,
            isContactSyncOn.value ?: false,
            onRequestContactSyncSheet
        )
        BccField(
            composeViewModel,
            { showExtendedContact.value = it },
            { onBackPressDialogShow.value = true },
            permissionViewModel,
            isContactSyncOn.value ?: false,
            onRequestContactSyncSheet
        )
        SubjectField(composeViewModel)
        AttachmentField(composeViewModel)
        MessageTextEditor(composeViewModel)
    }
}
