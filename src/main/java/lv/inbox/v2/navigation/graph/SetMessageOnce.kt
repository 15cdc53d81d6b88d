/*
 * Passes a message and time to the compose view model once, guarded by a flag the caller holds.
 */
package lv.inbox.v2.navigation.graph

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.message.model.Message

internal suspend fun setMessageOnce(
    message: Message?,
    time: String?,
    composeViewModel: ComposeViewModel,
    context: Context,
    action: Int,
    isMessageSet: MutableState<Boolean>,
) {
    if (!isMessageSet.value
        && message != null
        && time != null
    ) {
        // The flag is set before calling the view model, so overlapping calls see it and skip.
        isMessageSet.value = true
        composeViewModel.setMessage(message, time, context, action)
    }
}
