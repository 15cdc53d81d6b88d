/*
 * Closes the proxy sheet and clears the stored clicked URL, so that a later opening does not start
 * with an old URL.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.MutableState

internal class ProxySheetDismissAction(
    private val showProxySheet: MutableState<Boolean>,
    private val clickedUrl: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        this.showProxySheet.value = false
        this.clickedUrl.value = null
    }
}
