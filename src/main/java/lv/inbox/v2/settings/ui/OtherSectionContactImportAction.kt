/*
 * Handles the contact import entry in the sync sheet. It closes the sync bottom sheet first, then
 * either requests READ_CONTACTS and WRITE_CONTACTS or, when contactGranted is true, sets the flag
 * that shows the contact import sheet.
 */
package lv.inbox.v2.settings.ui

import android.Manifest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import lv.inbox.v2.PermissionViewModel

class OtherSectionContactImportAction(
    private val showSyncBottomSheet: MutableState<Boolean>,
    private val permissionViewModel: PermissionViewModel,
    private val showContactImport: MutableState<Boolean>,
    private val contactGranted: State<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSyncBottomSheet.value = false
        // Without permission the import flag is left unchanged, so the import sheet only opens on
        // a later tap once access is granted.
        if (!contactGranted.value) {
            permissionViewModel.requestPermission(
                listOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                ),
            )
        } else {
            showContactImport.value = true
        }
    }
}
