/*
 * Hosts WebView rich-text editors for writing a mail, showing the message body, the quoted reply
 * and the signature, and adds a toggle button for the quoted conversation. MessageTextEditor
 * creates one InboxRichEditor, sends each edit to ComposeViewModel and, on every update pass,
 * compares the signature, reply HTML and reply visibility with the values it stored last time. It
 * then either fills the body once, patches it, or rebuilds it, using HTML comment markers to find
 * the signature and reply sections. ReplyTextEditor and SignatureEditor each mirror one view-model
 * string into an editor and write edits back. scrollCaretIntoView asks the page for the caret
 * position and has the enclosing Compose layout scroll it into sight.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package lv.inbox.v2.compose.ui

import android.content.Context
import android.os.Build
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import jp.wasabeef.richeditor.RichEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lv.inbox.mailapp.R
import lv.inbox.mailapp.activity.compose.InboxRichEditor
import lv.inbox.mailapp.theme.localAppCustomResources
import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.compose.data.ComposeViewModel

@Composable
fun MessageTextEditor(
    composeViewModel: ComposeViewModel,
    showReply: Boolean = true,
) {
    val context = LocalContext.current
    // Reading these states here makes any change to them recompose this function and rerun the
    // AndroidView update block below.
    val messageText = composeViewModel.messageText.collectAsState().value
    val signature = composeViewModel._signature.collectAsState().value
    val isSigFirst = composeViewModel.isSigFirst.collectAsState().value
    val replyHtmlText = composeViewModel._replyHtmlText.collectAsState().value

    // True for reply, forward and reply-all; the compose action state is collected three times,
    // once for each comparison.
    val isReplyMode = composeViewModel._composeAction.collectAsState().value == ComposeAction.REPLY.action ||
            composeViewModel._composeAction.collectAsState().value == ComposeAction.FORWARD.action ||
            composeViewModel._composeAction.collectAsState().value == ComposeAction.REPLY_ALL.action

    // The effect at 157 sets replyFocusEnable back to false after focusing, so each time it is
    // enabled the caret is placed only once.
    val shouldFocusOnReply = isReplyMode && composeViewModel.replyFocusEnable.collectAsState().value

    val theme = localAppCustomResources.current.themeResourceName
    val coroutineScope = rememberCoroutineScope()
    // Read during composition, but the remember block below uses only the value present when the
    // editor is first built.
    val backgroundColor = MaterialTheme.colorScheme.background.toArgb()

    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // The previous* values survive configuration changes and start as null. For example, a first
    // signature of "S" differs from null, so the first update treats it as changed, while a null
    // signature does not.
    var previousSignature by rememberSaveable { mutableStateOf<String?>(null) }
    var previousIsSigFirst by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var previousReplyHtml by rememberSaveable { mutableStateOf<String?>(null) }
    var previousShowReply by rememberSaveable { mutableStateOf<Boolean?>(null) }
    val initialBodyText = composeViewModel._initialBodyText.collectAsState().value
    // Keeps the initial body from being injected more than once, even after the state is restored.
    var initialBodyTextInjected by rememberSaveable { mutableStateOf(false) }

    // Built once and reused. Token, theme colours and starting HTML come from the values present
    // on that first composition.
    val richEditor = remember {
        InboxRichEditor(context, "file:///android_asset/compose-editor.html").apply {
            setEditorHeight(60)
            setPadding(10, 10, 10, 10)
            setToken(composeViewModel.accessToken.value)
            AndroidUtils.addDarkThemeWebView(
                webSettings = settings,
                theme = theme,
                context = context,
            )
            // Background and font colours are only set on API 30 and above; below that the editor
            // keeps its defaults apart from the dark-theme WebView settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setEditorBackgroundColor(backgroundColor)
                if (theme == "dark") {
                    setEditorFontColor(android.graphics.Color.WHITE)
                }
            }
            // A blank message starts as two line breaks rather than an empty document.
            setHtml(if (messageText.isBlank()) "<br><br>" else messageText)

            // Focus is requested on the first touch because caret scrolling and the layout
            // listener check hasFocus(). Returning false lets the WebView still handle the touch
            // itself.
            setOnTouchListener { view, event ->
                when (event.action) {
                    android.view.MotionEvent.ACTION_DOWN -> {
                        if (!view.hasFocus()) view.requestFocusFromTouch()
                        false
                    }
                    android.view.MotionEvent.ACTION_UP -> { view.performClick(); false }
                    else -> false
                }
            }
            // Each edit is sent to the view model in a coroutine and then followed by a caret
            // scroll.
            setOnTextChangeListener {
                coroutineScope.launch { composeViewModel.sendMessageText(it) }
                scrollCaretIntoView(this, bringIntoViewRequester, coroutineScope)
            }
            setOnInitialLoadListener { isReady ->
                if (isReady) {
                    // Lets the page grow with its content instead of scrolling inside the WebView.
                    val css = "(function() {\n" +
                            "    var s = document.createElement('style');\n" +
                            "    s.innerHTML =\n" +
                            "        'html,body{height:auto !important;min-height:0 !important;' +\n" +
                            "        'overflow:visible !important;display:block !important;' +\n" +
                            "        'table-layout:auto !important;}' +\n" +
                            "        '#editor{display:block !important;}';\n" +
                            "    document.head.appendChild(s);\n" +
                            "})();"
                    // Runs only after a successful load, because the style element is appended to
                    // the loaded page's head.
                    this@apply.evaluateJavascript(css, null)
                }
            }
            // Scrolls only when the view's bottom grew while focused; for example, a bottom of 400
            // moving to 460 triggers it, while shrinking does not.
            addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (hasFocus() && bottom - oldBottom > 0) {
                    scrollCaretIntoView(this, bringIntoViewRequester, coroutineScope)
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        // Collects for as long as this composable stays composed, inserting each emitted HTML
        // fragment as a link chip.
        composeViewModel.insertBodyHtml.collect { html -> richEditor.insertSharedLinkChip(html) }
    }

    LaunchedEffect(shouldFocusOnReply) {
        if (shouldFocusOnReply) {
            // Waits 300 ms before moving the caret in front of the signature and opening the
            // keyboard; the effect restarts whenever shouldFocusOnReply changes.
            delay(300)
            richEditor.focusBeforeSignature()
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(richEditor, InputMethodManager.SHOW_IMPLICIT)
            // Clearing the flag makes shouldFocusOnReply false, so this focus step does not repeat
            // on later recompositions.
            composeViewModel._replyFocusEnable.emit(false)
        }
    }

    // The factory returns the remembered editor, so one WebView keeps its content across
    // recompositions. The update branches are tried in order, and only the first one that matches
    // runs.
    AndroidView(
        factory = { richEditor },
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bringIntoViewRequester)
            .testTag("compose_message_editor"),
        update = { editor ->
            val signatureChanged = signature != previousSignature || isSigFirst != previousIsSigFirst
            val replyHtmlChanged = replyHtmlText != previousReplyHtml
            val showReplyChanged = showReply != previousShowReply
            val currentHtml = editor.html ?: messageText
            val hasExistingSignature = currentHtml.contains("<!-- SIGNATURE_START -->")

            if (!initialBodyTextInjected && initialBodyText.isNotBlank()) {
                // First fill with the initial body, followed by signature and quoted reply.
                initialBodyTextInjected = true
                // The markers let later updates find, replace or strip the signature. A null or
                // empty signature adds nothing.
                val signatureToAppend = if (signature.isNullOrEmpty()) ""
                    else "<!-- SIGNATURE_START -->$signature<!-- SIGNATURE_END -->"
                // Here the signature always follows the body, whatever isSigFirst says. For
                // example, body "Hi" and signature "S" give "Hi<br><br><!-- SIGNATURE_START
                // -->S<!-- SIGNATURE_END -->".
                var htmlContent = if (signatureToAppend.isNotEmpty()) {
                    "${initialBodyText}<br><br>$signatureToAppend"
                } else {
                    "${initialBodyText}<br><br>"
                }
                // The quoted reply goes last, and only when it is visible and non-empty.
                if (showReply && !replyHtmlText.isNullOrEmpty()) {
                    htmlContent += "<br><br><!-- REPLY_START -->$replyHtmlText<!-- REPLY_END -->"
                }
                editor.setHtml(htmlContent)
                // The view model receives the same string that was set, so messageText matches the
                // editor right away.
                coroutineScope.launch { composeViewModel._messageText.emit(htmlContent) }
                editor.postDelayed({
                    // Reading offsetHeight 250 ms later makes the page compute its layout, and the
                    // view is then redrawn.
                    editor.evaluateJavascript("document.body.offsetHeight;", null)
                    editor.invalidate()
                }, 250)

                // Recording all four values means the next update compares against this document
                // and does not rebuild it again.
                previousSignature = signature
                previousIsSigFirst = isSigFirst
                previousReplyHtml = replyHtmlText
                previousShowReply = showReply
            } else if (showReplyChanged && !signatureChanged && !replyHtmlChanged) {
                // Only the reply visibility toggled: add or remove the quoted section.
                if (showReply && !replyHtmlText.isNullOrEmpty()) {
                    // This branch is reached only when visibility alone changed. A visible,
                    // non-empty reply is appended at the end behind two line breaks.
                    val replySection = "<!-- REPLY_START -->$replyHtmlText<!-- REPLY_END -->"
                    editor.appendHtmlToEnd("<br><br>$replySection")
                } else {
                    // Hiding the reply, or showing an empty one, removes the quoted section
                    // through the editor.
                    editor.removeReplySection()
                }
                // Only showReply is recorded, since the signature and reply values already matched
                // their previous copies.
                previousShowReply = showReply
            } else if (signatureChanged && hasExistingSignature &&
                isSigFirst == previousIsSigFirst) {
                // Same position, different signature: swap it in place.
                editor.replaceSignatureContent(signature ?: "")
                // This in-place swap is used when a marked signature already exists and its
                // position is unchanged, so the rest of the body is not reset.
                previousSignature = signature
                previousIsSigFirst = isSigFirst
            } else if (signatureChanged || replyHtmlChanged) {
                // Strip the old signature and reply sections, then rebuild the document.
                val wasFocused = editor.hasFocus()
                // Rebuilding starts from the editor's live HTML, or falls back to messageText when
                // the editor returns null.
                var htmlContent = currentHtml
                if (htmlContent.contains("<!-- SIGNATURE_START -->")) {
                    // Only the first start marker and the first end marker are used, and the cut
                    // happens only when the end comes after the start; otherwise the text is kept
                    // unchanged.
                    val sigStart = htmlContent.indexOf("<!-- SIGNATURE_START -->")
                    val sigEnd = htmlContent.indexOf("<!-- SIGNATURE_END -->")
                    if (sigStart >= 0 && sigEnd > sigStart) {
                        // Removing the section leaves its surrounding breaks back to back. For
                        // example, "Hi<br><br>[sig]<br><br>[reply]" becomes
                        // "Hi<br><br><br><br>[reply]", which is collapsed to "Hi<br><br>[reply]".
                        htmlContent = (htmlContent.substring(0, sigStart) +
                                htmlContent.substring(sigEnd + "<!-- SIGNATURE_END -->".length))
                            .replace("<br><br><br><br>", "<br><br>")
                    }
                }
                // The reply section is stripped in the same way, so it can be added again below
                // the new signature.
                if (htmlContent.contains("<!-- REPLY_START -->")) {
                    val replyStart = htmlContent.indexOf("<!-- REPLY_START -->")
                    val replyEnd = htmlContent.indexOf("<!-- REPLY_END -->")
                    if (replyStart >= 0 && replyEnd > replyStart) {
                        htmlContent = (htmlContent.substring(0, replyStart) +
                                htmlContent.substring(replyEnd + "<!-- REPLY_END -->".length))
                            .replace("<br><br><br><br>", "<br><br>")
                    }
                }
                val signatureToAppend = if (signature.isNullOrEmpty()) ""
                    else "<!-- SIGNATURE_START -->$signature<!-- SIGNATURE_END -->"
                if (signatureToAppend.isNotEmpty()) {
                    // The signature goes above the body only when isSigFirst is set and no initial
                    // body was injected. For example, body "Hi" gives "<br><br>[sig]<br><br>Hi";
                    // otherwise the result is "Hi<br><br>[sig]".
                    htmlContent = if (isSigFirst && !initialBodyTextInjected) {
                        "<br><br>$signatureToAppend<br><br>$htmlContent"
                    } else {
                        "$htmlContent<br><br>$signatureToAppend"
                    }
                }
                // The reply is added again last, after the signature, so the order stays body,
                // signature, reply in the appended case.
                if (showReply && !replyHtmlText.isNullOrEmpty()) {
                    htmlContent += "<br><br><!-- REPLY_START -->$replyHtmlText<!-- REPLY_END -->"
                }
                editor.setHtml(htmlContent)
                coroutineScope.launch { composeViewModel._messageText.emit(htmlContent) }
                // Posted so the caret is placed after the view has handled the new HTML, and only
                // if the editor had focus before the rebuild.
                if (wasFocused) editor.post { editor.focusBeforeSignature() }

                // The updated snapshot keeps this rebuild from running again until one of the
                // values changes.
                previousSignature = signature
                previousIsSigFirst = isSigFirst
                previousReplyHtml = replyHtmlText
                previousShowReply = showReply
            }
        }
    )
}

@Composable
fun ReplyTextEditor(
    composeViewModel: ComposeViewModel
) {
    val theme = localAppCustomResources.current.themeResourceName
    val coroutineScope = rememberCoroutineScope()
    // The editor is created in the factory, so a new AndroidView starts from the view model's
    // current reply HTML and theme.
    AndroidView(factory = {
        InboxRichEditor(it).apply {
            setPadding(10, 10, 10, 10)
            loadCSS("file:///android_asset/style.css")
            AndroidUtils.addDarkThemeWebView(
                webSettings = settings,
                theme = theme,
                context = it
            )
            setToken(composeViewModel.accessToken.value)
            setHtml(composeViewModel.replyHtmlText.value)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (theme == "dark"){
                    setEditorFontColor(android.graphics.Color.WHITE)
                }
            }
        }
    }, update = { webView ->
        webView.postDelayed({
            // Every update pass posts this block 300 ms later, setting the listener again so edits
            // reach updateReplyHtmlText.
            webView.setOnTextChangeListener {
                coroutineScope.launch {
                    composeViewModel.updateReplyHtmlText(it)
                }
            }
            // The leading line breaks are added once: a reply that has them (edited, then shown
            // again or recomposed) stays as the editor holds it.
            val replyHtml = composeViewModel.replyHtmlText.value
            // For example, "<p>Quote</p>" becomes "<br><br><p>Quote</p>", while HTML that already
            // starts with "<br><br>" is left as it is.
            if (!replyHtml.startsWith("<br><br>")) webView.setHtml("<br><br>" + replyHtml)
        }, 300)
    })
}

@Composable
fun ReplyTextEditorButton(
    extend:Boolean,
    onFullReplyShow  : ()->Unit
){
    // The two dividers have weight 1f, so they split the width left over by the button equally,
    // one on each side.
    Row (
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .height(40.dp),
        horizontalArrangement = Arrangement.Absolute.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ){
        Divider(
            modifier = Modifier
                .height(1.dp)
                .weight(1f),
            color = Color(localAppCustomResources.current.lightModeSeparatorSecondary)
        )
        OutlinedButton(
            onClick = onFullReplyShow,
            modifier = Modifier.height(50.dp),
            shape = RoundedCornerShape(32),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color(localAppCustomResources.current.lightModeLabelPrimary),
            ),
            border = BorderStroke(
                width = 1.dp,
                color = Color(localAppCustomResources.current.lightModeSeparatorSecondary)
            ),
            contentPadding = PaddingValues(all = 1.dp),
        ) {
            Box(modifier = Modifier
                .wrapContentSize(),
                contentAlignment = Alignment.TopStart){
                Row(
                    modifier = Modifier
                        .wrapContentSize()
                        .align(alignment = Alignment.CenterStart),
                    horizontalArrangement = Arrangement.Absolute.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // extend picks the label here and the arrow below, choosing "hide" with an up
                    // arrow when true and "show" with a down arrow when false.
                    Text(
                        modifier = Modifier.wrapContentSize(),
                        text = stringResource(id = if (extend) R.string.hide_conversation else R.string.show_conversation).uppercase(),
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Color(localAppCustomResources.current.lightModeLabelPrimary),
                            fontSize = 11.sp,
                            fontWeight = FontWeight(600),
                            fontFamily = FontFamily.Default,
                            letterSpacing = 0.03.sp,
                            lineHeight = 13.sp,
                        ),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(
                        painter = painterResource(id = if (extend) R.drawable.keyboard_arrow_up else R.drawable.keyboard_arrow_down),
                        contentDescription = "drawable_icons",
                        modifier = Modifier.size(18.dp),
                        tint = colorResource(id = R.color.inbox_company_red)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
            }
        }
        Divider(
            modifier = Modifier
                .height(1.dp)
                .weight(1f),
            color = Color(localAppCustomResources.current.lightModeSeparatorSecondary)
        )
    }
}
@Preview
@Composable
fun ReplyTextEditorPreview(){
    // Previews the collapsed state with a click action that does nothing.
    ReplyTextEditorButton(extend = false, {})
}
@Composable
fun SignatureEditor(
    composeViewModel: ComposeViewModel,
){
    val coroutineScope = rememberCoroutineScope()
    // The signature state both fills the editor and, through the effect below, keys its refresh.
    val state = composeViewModel._signature.collectAsState().value
    val theme = localAppCustomResources.current.themeResourceName
    val context = LocalContext.current

    // Kept across recompositions so the listener and the content belong to a single WebView.
    val richEditor = remember {
        RichEditor(context).apply {
            loadCSS("file:///android_asset/style.css")
            setPadding(10, 10, 10, 10)
            AndroidUtils.addDarkThemeWebView(
                webSettings = settings,
                theme = theme,
                context = context
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (theme == "dark"){
                    setEditorFontColor(android.graphics.Color.WHITE)
                }
            }
        }
    }

    LaunchedEffect(state){
        // setHtml is skipped when the editor already shows exactly this HTML, which leaves the
        // editor untouched when nothing differs.
        if (richEditor.html != state) richEditor.setHtml(state)
    }

    // The listener is set only once; each edit is sent to updateSignatureText in a coroutine.
    LaunchedEffect(key1 = Unit, block = {
        richEditor.setOnTextChangeListener { html ->
            coroutineScope.launch {
                composeViewModel.updateSignatureText(html)
            }
        }
    })

    // The factory returns the remembered editor and has no update block, so content changes reach
    // it only through the effect at 410.
    AndroidView(
        modifier = Modifier.wrapContentHeight(),
        factory = { richEditor }
    )
}

// Returns the caret's bottom as a fraction (0..1) of the document height, or -1 if unavailable.
private const val CARET_FRACTION_JS = """
(function() {
  try {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount === 0) return -1;
    var r = sel.getRangeAt(0);
    var rect = r.getBoundingClientRect();
    var bottom = rect ? rect.bottom : 0;
    if (!bottom) {
      var n = sel.focusNode;
      var el = (n && n.nodeType === 3) ? n.parentElement : n;
      if (el && el.getBoundingClientRect) bottom = el.getBoundingClientRect().bottom;
    }
    var docH = document.body.scrollHeight || document.documentElement.scrollHeight || 1;
    var y = bottom + (window.pageYOffset || 0);
    var f = y / docH;
    if (f < 0) f = 0;
    if (f > 1) f = 1;
    return f;
  } catch (e) { return -1; }
})();
"""

// Maps the caret position inside the WebView to a rect in the view and asks the parent to scroll it into view.
private fun scrollCaretIntoView(
    editor: InboxRichEditor,
    bringIntoViewRequester: BringIntoViewRequester,
    coroutineScope: CoroutineScope,
) {
    // Without focus there is no caret worth scrolling to, which also filters out changes made
    // through setHtml while the editor is unfocused.
    if (!editor.hasFocus()) return
    // The callback receives the script result as a string. Quotes are trimmed before parsing, and
    // a failed parse or a -1 result stops the scroll.
    editor.evaluateJavascript(CARET_FRACTION_JS) { result ->
        val fraction = result?.trim('"')?.toFloatOrNull() ?: return@evaluateJavascript
        if (fraction < 0f) return@evaluateJavascript
        // A view that has not been laid out yet has height 0 and is skipped.
        val heightPx = editor.height
        if (heightPx <= 0) return@evaluateJavascript
        val density = editor.resources.displayMetrics.density
        // The fraction is scaled to the view's height, which works because the injected style lets
        // the page grow with its content. For example, fraction 0.5, height 1000 px and density 2
        // give caretY 500, top 484 and bottom 548.
        val caretY = fraction * heightPx
        val top = (caretY - 8f * density).coerceAtLeast(0f)
        val bottom = (caretY + 24f * density).coerceAtMost(heightPx.toFloat())
        // Only the vertical span matters, so a 1 px wide rect is enough for the parent to scroll
        // to.
        val rect = Rect(left = 0f, top = top, right = 1f, bottom = bottom)
        coroutineScope.launch {
            bringIntoViewRequester.bringIntoView(rect)
        }
    }
}
