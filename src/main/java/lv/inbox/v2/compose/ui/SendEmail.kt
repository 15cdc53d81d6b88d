/*
 * Runs the bottom bar's send action from a coroutine by building a BottomBarSendAction and
 * invoking it at once, with a fresh state flag set to true. The finally block reports completion
 * even when sending throws or the coroutine is cancelled.
 */
package lv.inbox.v2.compose.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavController
import kotlinx.coroutines.sync.Mutex
import lv.inbox.v2.compose.data.ComposeViewModel

/** The bottom bar's send: [BottomBarSendAction], then [onSendFinished] however it ended. */
suspend fun sendEmail(
    mutex: Mutex,
    context: Context,
    composeViewModel: ComposeViewModel,
    onExceedsMaximumSize: () -> Unit,
    onEmptySubject: () -> Unit,
    navController: NavController,
    onSendFinished: () -> Unit,
) {
    try {
        BottomBarSendAction(
            mutex, context, composeViewModel, onExceedsMaximumSize, onEmptySubject, navController, mutableStateOf(true)
        )()
    } finally {
        onSendFinished()
    }
}
