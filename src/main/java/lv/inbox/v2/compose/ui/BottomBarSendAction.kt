package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.compose.data.vibrator

/**
 * Send handler for the bottom bar. The mutex stops overlapping taps from running a send at the
 * same time: a tap during a send does nothing.
 */
class BottomBarSendAction(
    private val sendMutex: Mutex,
    private val context: Context,
    private val composeViewModel: ComposeViewModel,
    private val exceedSizeShow: () -> Unit,
    private val emptySubject: () -> Unit,
    private val navController: NavController,
    private val isSending: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // A tap while a send is running is dropped, so the message is sent and popped once.
        if (sendMutex.isLocked) return
        sendMutex.withLock {
            vibrate(vibrator(context))

            // Size is checked before the subject, so an oversized attachment is reported even when
            // the subject is empty.
            if (!composeViewModel.isValidAttachmentSize()) {
                exceedSizeShow()
                return@withLock
            }

            if (composeViewModel.subjectText.value.isNotEmpty()) {
                isSending.value = true
                composeViewModel.createSend(context)
                // The flags go on the previous entry before popping, while it is still reachable
                // as the previous entry.
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "returned_from_compose",
                    true
                )
                navController.previousBackStackEntry?.savedStateHandle?.set("message_sent", true)
                navController.popBackStack()
                isSending.value = false
            } else {
                emptySubject()
            }
        }
    }
}
