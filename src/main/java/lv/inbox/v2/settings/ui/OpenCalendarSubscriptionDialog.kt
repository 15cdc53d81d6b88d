package lv.inbox.v2.settings.ui

import androidx.compose.runtime.MutableState

// Requests the calendar subscription dialog to be shown.
internal fun OpenCalendarSubscriptionDialog(showCalendarSubscriptionDialog: MutableState<Boolean>): () -> Unit = {
    showCalendarSubscriptionDialog.value = true
}
