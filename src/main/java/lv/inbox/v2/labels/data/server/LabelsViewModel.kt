/*
 * Loads the active account's labels from the mail API into a StateFlow when created and on
 * request. It also holds, separately, the label the user picked. A failed load keeps the previous
 * list and only clears the loading flag.
 */
package lv.inbox.v2.labels.data.server

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import lv.inbox.v2.labels.data.LabelsListState
import lv.inbox.v2.labels.data.UserLabel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.datasource.server.bearerFor
import lv.inbox.v2.messagelist.datasource.server.mailJson
import lv.inbox.v2.messagelist.datasource.server.successText

/** The active account's labels, from the mail API. */
@HiltViewModel
class LabelsViewModel @Inject constructor(
    private val httpClient: HttpClient,
    private val accountManagerSingleton: AccountManagerSingleton,
) : ViewModel() {
    private val _labelsListState = MutableStateFlow(LabelsListState())
    val labelsListState: StateFlow<LabelsListState> = _labelsListState.asStateFlow()

    private val _selectedLabel = MutableStateFlow<UserLabel?>(null)
    val selectedLabel: StateFlow<UserLabel?> = _selectedLabel.asStateFlow()

    init {
        getLabelsFromServer()
    }

    fun getLabelsFromServer() {
        // With no active account nothing is launched, and the state stays as it was, isLoading
        // included.
        val account = accountManagerSingleton.getActiveAccountOrNull()?.name ?: return
        viewModelScope.launch {
            // copy keeps the old list visible while loading.
            _labelsListState.value = _labelsListState.value.copy(isLoading = true)
            val labels = runCatching {
                val text = httpClient.get("https://api.provider.example/mailbox/$account/labels") {
                    bearerFor(accountManagerSingleton, account)
                }.successText()
                mailJson.decodeFromString<List<UserLabel>>(text)
            }.getOrNull()
            // A null result falls back to the current list. For example, 3 labels loaded and then
            // a failed request still shows 3.
            _labelsListState.value = LabelsListState(labels ?: _labelsListState.value.labelList, isLoading = false)
        }
    }

    fun loadFreshLabels() = getLabelsFromServer()

    /**
     * Resets both flows to empty. A load still running writes its result afterwards.
     */
    fun clearLabels() {
        _labelsListState.value = LabelsListState()
        _selectedLabel.value = null
    }

    fun selectLabel(label: UserLabel?) {
        _selectedLabel.value = label
    }
}
