/*
 * Single shared channel carrying FolderUiAction commands from emit callers to current collectors
 * of actions.
 */
package lv.inbox.v2.folderlist.data

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

@Singleton
class FolderUiBridge @Inject constructor() {
    /**
     * Replay zero: actions sent while nothing collects are lost.
     */
    private val _actions = MutableSharedFlow<FolderUiAction>(
        replay = 0,
        extraBufferCapacity = 1
    )
    val actions: SharedFlow<FolderUiAction> = _actions

    suspend fun emit(action: FolderUiAction) {
        _actions.emit(action)
    }
}
