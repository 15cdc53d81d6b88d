/*
 * Shows the cloud picker by setting the Compose state flag it holds to true.
 */
package lv.inbox.v2.navigation.graph

import androidx.compose.runtime.MutableState

internal class CloudPickerOpener(private val showCloudPicker: MutableState<Boolean>) {
    operator fun invoke() {
        showCloudPicker.value = true
    }
}
