/*
 * Closes the contact import sheet in two steps. The hide animation runs first, and only when its
 * coroutine ends, even by cancellation, is the flag cleared that takes the sheet out of
 * composition.
 */
package lv.inbox.v2.settings.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hides the contact import sheet, then drops it. */
@OptIn(ExperimentalMaterial3Api::class)
class OtherSectionContactImportDismissAction(
    private val coroutineScope: CoroutineScope,
    private val contactImportSheetState: SheetState,
    private val showContactImport: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch { contactImportSheetState.hide() }.invokeOnCompletion {
            showContactImport.value = false
        }
    }
}
