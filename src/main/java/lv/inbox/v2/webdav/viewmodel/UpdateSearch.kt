package lv.inbox.v2.webdav.viewmodel

import kotlinx.coroutines.delay

internal suspend fun WebDavViewModel.updateSearch(query: String) {
    if (query.length < 2) {
        _state.value = _state.value.copy(searchResults = emptyList(), isSearchingServer = false)
        return
    }

    // If the calling coroutine is cancelled during this wait, no search runs.
    delay(300) // Debounce
    performLocalSearch(query)

    // After local results are shown, perform hybrid server search.
    performHybridServerSearch(query)
}
