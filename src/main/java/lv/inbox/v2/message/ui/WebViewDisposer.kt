/*
 * When the effect is disposed, the WebView held in state, if any, is handed to
 * WebViewPool.release; a null state does nothing.
 */
package lv.inbox.v2.message.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class WebViewDisposer(private val webViewState: MutableState<WebView?>) :
    DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.let { WebViewPool.release(it) }
    }
}
