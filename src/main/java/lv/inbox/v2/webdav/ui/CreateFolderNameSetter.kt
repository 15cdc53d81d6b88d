/*
 * Change callback for the text field that writes each typed value straight into the shared
 * folder-name state, with no filtering.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class CreateFolderNameSetter(
    private val folderName: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        folderName.value = name
    }

}
