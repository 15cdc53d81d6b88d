/*
 * Shows the proxy page in an embedded WebView and hands the user to an outside app when the page
 * asks to leave, fails to load or the link is mailto. ProxyWebView builds the load state, a
 * once-only launcher and the two WebView clients. It renders only when a token exists, setting
 * JavaScript, the at cookie, the user agent and dark mode as the view is created.
 * openBrowserAndLoadUrl is the shared ACTION_VIEW launcher behind every exit.
 */
package lv.inbox.v2.proxy

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.gemius.sdk.Config
import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.rememberWebViewState
import java.util.concurrent.atomic.AtomicBoolean
import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.mailapp.util.AppConf

/**
 * token comes from ProxyLinkSheet and may start null; a recomposition with a non-empty token is
 * what first creates the WebView. url is the original link, used only for the outside launch and
 * the mailto check, while the page loaded is the proxy address.
 */
@SuppressLint("SetJavaScriptEnabled", "StateFlowValueCalledInComposition")
@Composable
fun ProxyWebView(
    themeMode: String,
    context: Context,
    language: String,
    base64Url: String,
    url: String,
    token: String?,
    onProxyClose: () -> Unit,
) {
    // base64Url must already carry a query string, because language is appended with "&" rather
    // than "?".
    val state = rememberWebViewState(url = "${base64Url}&language=${language}", additionalHttpHeaders = mapOf("User-Agent" to AppConf(context).getUA()))
            // remember keeps the flag across recompositions; a fresh composition starts it false
            // again.
            val browserOpened = remember { AtomicBoolean(false) }
            // The AtomicBoolean makes sure the external browser opens at most once. Otherwise
            // redirect fragments, main-frame HTTP errors and the mailto path could each launch it
            // again.
            val openBrowserOnce = remember {
                {
                    // compareAndSet flips false to true for the first caller only, and every later
                    // caller sees true and skips.
                    if (browserOpened.compareAndSet(false, true)) {
                        // The flag is set before the launch, so a launch that finds no app still
                        // counts and is never retried.
                        openBrowserAndLoadUrl(url, context)
                    }
                }
            }
            // remember without keys keeps these clients, and the url and onProxyClose they
            // captured, from the first composition.
            val webViewClient = remember {
                object : AccompanistWebViewClient() {
                    /**
                     * Always returns true, so the WebView never navigates on its own. Only the two
                     * redirect fragments have any effect, and they open url in the browser, not
                     * the requested link.
                     */
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // A null request becomes the text null, which matches neither fragment.
                        // Example: a link ending in #closeandredirect opens url outside and then
                        // closes the screen.
                        if (request?.url.toString().contains("#stayandredirect") ||
                            request?.url.toString().contains("#closeandredirect")
                        ) {
                            openBrowserOnce()
                            // "#closeandredirect" also closes this screen, while
                            // "#stayandredirect" leaves it open.
                            if (request?.url.toString().contains("#closeandredirect")) {
                                onProxyClose()
                            }
                        }
                        return true
                    }

                    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                        // Errors on subresources are ignored. Only a failed main page sends the
                        // user to the browser and closes the screen.
                        if (request != null && request.isForMainFrame) {
                            // When a redirect has already opened the browser, openBrowserOnce is
                            // spent, so an error here only closes the screen.
                            openBrowserOnce()
                            onProxyClose()
                        }
                    }
                }
            }
            val chromeClient = remember {
                object : AccompanistWebChromeClient() {
                    /**
                     * Closing the window from page script also closes this screen.
                     */
                    override fun onCloseWindow(window: WebView?) {
                        // super runs first, so the base client's own handling still happens before
                        // the screen closes.
                        super.onCloseWindow(window)
                        onProxyClose()
                    }
                }
            }
            // Without a token nothing is rendered, because the page is authenticated through the
            // "at" cookie set below.
            if (!token.isNullOrEmpty()) {
                // mailto links skip the WebView entirely and are handed to the system, then the
                // screen closes.
                if (url.startsWith("mailto:")) {
                    // This branch runs during composition; openBrowserOnce keeps later
                    // recompositions from launching again.
                    openBrowserOnce()
                    onProxyClose()
                } else {
                    // Written fully qualified because android.webkit.WebView is also imported.
                    // Inside onCreated the user agent is replaced when Config's callback answers,
                    // while the first request's User-Agent header comes from AppConf.getUA.
                    com.google.accompanist.web.WebView(
                        state = state,
                        modifier =
                            Modifier
                                .verticalScroll(rememberScrollState())
                                .testTag("proxy_webview"),
                        onCreated = {
                            it.settings.javaScriptEnabled = true
                            val cookieManager = CookieManager.getInstance()
                            cookieManager.acceptCookie()
                            cookieManager.setCookie(PROXY_URL.filterNot { it == '?' }, "at=$token")
                            Config.getSdkUserAgent(context) { sdkUA ->
                                it.settings.userAgentString = sdkUA
                            }
                            it.setBackgroundColor(Color.Transparent.toArgb())

                            if (themeMode == "dark") {
                                // The androidx.webkit setters throw UnsupportedOperationException
                                // when the WebView lacks a feature, so each one is guarded by
                                // isFeatureSupported.
                                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                                    WebSettingsCompat.setForceDark(it.settings, WebSettingsCompat.FORCE_DARK_ON)
                                }

                                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) && AndroidUtils.isPost10()) {
                                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(it.settings, true)
                                }

                                // When the page ships its own dark theme, that theme is used
                                // instead of forced darkening.
                                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                                    WebSettingsCompat.setForceDarkStrategy(
                                        it.settings,
                                        WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING,
                                    )
                                }
                            }
                        },
                        client = webViewClient,
                        chromeClient = chromeClient,
                    )
                }
            }
}

/**
 * Opens any uri string with ACTION_VIEW, so a web link goes to a browser and a mailto link to a
 * mail app; context may be an Activity or any other context.
 */
fun openBrowserAndLoadUrl(
    url: String,
    context: Context,
) {
    // Uri.parse does not validate, so a malformed string still builds an intent and fails only at
    // launch when nothing handles it.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
    // startActivity throws.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // With no app for the link (no browser on the device) nothing opens.
    try {
        // The caller gets no signal when nothing opened.
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}
