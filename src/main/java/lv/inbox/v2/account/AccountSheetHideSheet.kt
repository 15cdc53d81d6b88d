/*
 * Handler that launches a coroutine on the given scope, runs the back callback, then hides the
 * bottom sheet.
 */
package lv.inbox.v2.account

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
private class AccountSheetHideSheet(
    private val scope: CoroutineScope,
    private val onBackClick: () -> Unit,
    private val bottomSheetState: SheetState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            onBackClick()
            // hide() suspends, so it has to run inside the launched coroutine.
            bottomSheetState.hide()
        }
    }
}
