package lv.inbox.v2.messagelist.banner

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The list's promotion banner. The app has no ad service, so there is never a promotion to show.
 */
@HiltViewModel
class MessageListBannerViewModel @Inject constructor() : ViewModel() {
    /** The promotion's text, or null when there is none. */
    val promotionState: State<String?> = mutableStateOf(null)
}
