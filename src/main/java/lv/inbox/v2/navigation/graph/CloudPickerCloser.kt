/*
 * Hides the cloud picker by setting the Compose state flag it holds to false.
 */
package lv.inbox.v2.navigation.graph

import androidx.compose.runtime.MutableState

internal class CloudPickerCloser(private val showCloudPicker: MutableState<Boolean>) {
    operator fun invoke() {
        showCloudPicker.value = false
    }
}
