package lv.inbox.v2.messagelist.banner

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Stand-in for the list's promotion banner (an ad service that isn't rebuilt here): it never has
 * a promotion to show.
 */
@HiltViewModel
class MessageListBannerViewModel @Inject constructor() : ViewModel() {
    /** The promotion's text, or null when there is none. */
    val promotionState: State<String?> = mutableStateOf(null)
}
