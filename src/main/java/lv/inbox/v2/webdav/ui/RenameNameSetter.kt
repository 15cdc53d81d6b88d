/*
 * Change callback for the rename field that stores each typed value, untrimmed, into newName.
 */
package lv.inbox.v2.webdav.ui

import androidx.compose.runtime.MutableState

internal class RenameNameSetter(
    private val newName: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        newName.value = name
    }

}
