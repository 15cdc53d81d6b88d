package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

// Update the search query as the user types.
private class QueryChangeAction(
    private val query: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores the text verbatim with no trimming; an empty string is kept as-is.
     */
    override fun invoke(text: String) {
        query.value = text
    }
}
