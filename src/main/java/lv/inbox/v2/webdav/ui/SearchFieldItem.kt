/*
 * Renders the rounded, single-line search field as a grid item. It displays state.searchText and
 * passes every edit to onSearchChange, so typed text shows only after the caller writes it back
 * into state. The leading slot holds SearchIndicator and the trailing slot holds
 * ClearSearchButton, and both read the same BrowserState. Pressing the keyboard's search key calls
 * onRefresh through RefreshOnSearchAction.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import lv.inbox.v2.webdav.viewmodel.BrowserState

internal class SearchFieldItem(private val state: BrowserState, private val onSearchChange: (String) -> Unit, private val onRefresh: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The keyboard's search key triggers a refresh.
        val searchAction = remember(onRefresh) { RefreshOnSearchAction(onRefresh) }
        // ImeAction.Search makes the keyboard offer a search key, and KeyboardActions routes that
        // key to onSearch. singleLine keeps the field from inserting newlines.
        OutlinedTextField(
            value = state.searchText,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Search") },
            leadingIcon = { SearchIndicator(state)() },
            trailingIcon = { ClearSearchButton(state, onSearchChange)() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = searchAction),
            singleLine = true,
            shape = RoundedCornerShape(24.dp)
        )
    }

}
