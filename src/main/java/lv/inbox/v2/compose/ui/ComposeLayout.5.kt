package lv.inbox.v2.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.compose.ui.emailwidget.AutoEmailField

// Composable entry points for the To, Cc and Bcc recipient fields. Each one
// wires the view model's recipient state and the back and contact-sync
// callbacks into the shared AutoEmailField widget. Cc and Bcc are only shown
// while the extended recipient list is open.
@Composable
fun ToField(
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit
) {

    // The To field is never gated on the extended flag, so it stays visible. Its second callback
    // writes the flag that CcField and BccField read, so Cc and Bcc can be opened or closed from
    // here.
    EmailType.TO.let { type ->
        AutoEmailField(
            type,
            composeViewModel,
            { showExtendedContact(it) },
            { composeViewModel._showExtendedRecipient.value = it },
            { onBackClick() },
            permissionViewModel,
            isContactSyncOn,
            onRequestContactSync,
        )
    }
}

@Composable
fun CcField(
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit
) {
    // Collecting as state makes this recompose whenever the flag changes, so the field appears or
    // leaves without any other trigger.
    val showExtendedRecipient = composeViewModel.showExtendedRecipient.collectAsState().value
    // Only an explicit true shows the field; false and null both keep it hidden.
    if (showExtendedRecipient == true) {
        EmailType.CC.let { type ->
            AutoEmailField(
                type,
                composeViewModel,
                { showExtendedContact(it) },
                { composeViewModel._showExtendedRecipient.value = it },
                { onBackClick() },
                permissionViewModel,
                isContactSyncOn,
                onRequestContactSync,
            )
        }
    }
}

@Composable
fun BccField(
    composeViewModel: ComposeViewModel,
    showExtendedContact: (Boolean) -> Unit,
    onBackClick: () -> Unit,
    permissionViewModel: PermissionViewModel,
    isContactSyncOn: Boolean,
    onRequestContactSync: () -> Unit
) {
    val showExtendedRecipient = composeViewModel.showExtendedRecipient.collectAsState().value
    if (showExtendedRecipient == true) {
        // Same gating as CcField, so Cc and Bcc always appear and disappear together.
        EmailType.BCC.let { type ->
            AutoEmailField(
                type,
                composeViewModel,
                { showExtendedContact(it) },
                { composeViewModel._showExtendedRecipient.value = it },
                { onBackClick() },
                permissionViewModel,
                isContactSyncOn,
                onRequestContactSync,
            )
        }
    }
}
