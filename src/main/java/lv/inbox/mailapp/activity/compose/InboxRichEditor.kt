package lv.inbox.mailapp.activity.compose

import android.content.Context
import android.webkit.WebView
import jp.wasabeef.richeditor.RichEditor

/**
 * The compose body editor: richeditor-android's RichEditor on the app's own page, with the edits
 * the compose screen makes around the signature (<!-- SIGNATURE_START/END -->) and the quoted
 * reply (<!-- REPLY_START/END -->). Those edits are made on the HTML here and reported to the
 * text-change listener, so the view model gets them even where no page runs.
 */
class InboxRichEditor(context: Context, private val pageUrl: String? = null) : RichEditor(context) {
    private var token: String? = null
    private var textChangeListener: OnTextChangeListener? = null

    init {
        pageUrl?.let { loadUrl(it) }
    }

    /** The page is the library's editor page under another name, so it counts as ready the same way. */
    protected inner class ComposeEditorClient : EditorWebViewClient() {
        override fun onPageFinished(view: WebView, url: String) =
            super.onPageFinished(view, if (url == pageUrl) LIBRARY_PAGE else url)
    }

    override fun createWebviewClient(): EditorWebViewClient = ComposeEditorClient()

    override fun setOnTextChangeListener(listener: OnTextChangeListener?) {
        textChangeListener = listener
        super.setOnTextChangeListener(listener)
    }

    /** The access token of the account, for content the body loads from the mail server. */
    fun setToken(token: String) {
        this.token = token
    }

    private fun update(html: String) {
        setHtml(html)
        textChangeListener?.onTextChange(html)
    }

    private val current: String get() = html ?: ""

    /** Puts a shared-link chip before the signature, or at the end when there is none. */
    fun insertSharedLinkChip(chipHtml: String) {
        val at = current.indexOf(SIGNATURE_START)
        update(if (at >= 0) current.substring(0, at) + chipHtml + current.substring(at) else current + chipHtml)
    }

    fun appendHtmlToEnd(extra: String) = update(current + extra)

    fun removeReplySection() {
        val start = current.indexOf(REPLY_START)
        val end = current.indexOf(REPLY_END)
        if (start >= 0 && end > start) update(current.substring(0, start) + current.substring(end + REPLY_END.length))
    }

    fun replaceSignatureContent(signature: String) {
        val start = current.indexOf(SIGNATURE_START)
        val end = current.indexOf(SIGNATURE_END)
        if (start >= 0 && end > start) {
            update(current.substring(0, start + SIGNATURE_START.length) + signature + current.substring(end))
        }
    }

    /** Puts the caret at the start of the body (before the signature when it comes first). */
    fun focusBeforeSignature() {
        focusEditor()
        evaluateJavascript(
            "(function(){var e=document.getElementById('editor');var r=document.createRange();" +
                "r.setStart(e,0);r.collapse(true);var s=window.getSelection();s.removeAllRanges();s.addRange(r);})();",
            null
        )
    }

    companion object {
        private const val LIBRARY_PAGE = "file:///android_asset/editor.html"
        private const val SIGNATURE_START = "<!-- SIGNATURE_START -->"
        private const val SIGNATURE_END = "<!-- SIGNATURE_END -->"
        private const val REPLY_START = "<!-- REPLY_START -->"
        private const val REPLY_END = "<!-- REPLY_END -->"
    }
}
