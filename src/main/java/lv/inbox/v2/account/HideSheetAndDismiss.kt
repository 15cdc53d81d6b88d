/*
 * Wraps a dismiss callback so the sheet animates closed before the callback runs.
 */
package lv.inbox.v2.account

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hides the sheet first, then runs the dismiss callback. */
@OptIn(ExperimentalMaterial3Api::class)
private class HideSheetAndDismiss(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke(): Unit {
        scope.launch {
            // hide() suspends until hidden; cancellation skips onDismiss.
            sheetState.hide()
            onDismiss()
        }
    }
}
