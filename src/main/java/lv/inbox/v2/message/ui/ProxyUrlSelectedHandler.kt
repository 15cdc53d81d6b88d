/*
 * Saves the selected URL, which may be null, to shared state before showing the proxy sheet.
 */
package lv.inbox.v2.message.ui

import androidx.compose.runtime.MutableState

internal class ProxyUrlSelectedHandler(
    private val clickedUrl: MutableState<String?>,
    private val showProxySheet: MutableState<Boolean>
) : (String?) -> Unit {
    override fun invoke(url: String?) {
        this.clickedUrl.value = url
        this.showProxySheet.value = true
    }
}
