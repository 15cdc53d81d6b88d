package lv.inbox.v2.message.ui

import android.content.Context
import android.content.MutableContextWrapper
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Keeps the message-body WebViews that left the screen, so the next message reuses one. Each is
 * built on a MutableContextWrapper that is pointed at the screen's context while in use and at the
 * application while pooled, so no pooled view holds on to a finished activity.
 */
object WebViewPool {
    private const val MAX = 2
    private val free = ArrayDeque<WebView>()

    fun obtain(context: Context): WebView {
        val pooled = synchronized(free) { free.removeFirstOrNull() }
        if (pooled != null) {
            (pooled.context as MutableContextWrapper).baseContext = context
            return pooled
        }
        return WebView(MutableContextWrapper(context))
    }

    fun release(webView: WebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.tag = null
        val wrapper = webView.context as MutableContextWrapper
        wrapper.baseContext = wrapper.baseContext.applicationContext
        synchronized(free) {
            if (free.size < MAX) free.addLast(webView) else webView.destroy()
        }
    }
}
