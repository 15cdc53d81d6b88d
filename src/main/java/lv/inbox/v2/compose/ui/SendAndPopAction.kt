/*
 * Sends the composed message in a coroutine on the IO dispatcher and clears the empty-subject
 * flag. It then switches to the main thread, marks the previous back-stack entry with two flags
 * and pops back to it. Invoking returns at once, before the send finishes.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.v2.compose.data.ComposeViewModel

class SendAndPopAction(
    private val composeViewModel: ComposeViewModel,
    private val context: Context,
    private val emptySubject: MutableState<Boolean>,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.IO).launch {
            composeViewModel.createSend(context)
            emptySubject.value = false
            withContext(Dispatchers.Main) {
                // Tell the previous screen that a message was sent, then go back to it
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "returned_from_compose",
                    true
                )
                // With no previous entry, the safe calls skip both flag writes, but the pop still
                // runs.
                navController.previousBackStackEntry?.savedStateHandle?.set("message_sent", true)
                navController.popBackStack()
            }
        }
    }
}
