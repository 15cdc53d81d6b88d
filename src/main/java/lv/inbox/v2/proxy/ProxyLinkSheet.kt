/*
 * Builds the proxy address for a link and shows it through ProxyWebView for the active account.
 * ProxyLinkSheet gets a view model keyed by link, asks it once for the token and passes the token,
 * language and both urls down.
 */
package lv.inbox.v2.proxy

import android.accounts.AccountManager
import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import lv.inbox.v2.login.AccountManagerSingleton

/** The link proxy's address for [url]: the portal page that checks the link before it opens. */
fun proxyBase64Url(url: String): String =
    PROXY_URL + Base64.encodeToString(url.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

/**
 * Example: the link ab becomes UTF-8 bytes 61 62, encoded as YWI=, so the address ends url=YWI=;
 * URL_SAFE swaps + and / for - and _ but keeps = padding.
 */
internal const val PROXY_URL = "https://portal.example/link-proxy?url="

/**
 * Opens [url] through the link proxy for the active account: ProxySpamViewModel fetches the
 * account's token, which ProxyWebView sends as its cookie. Nothing shows without an account.
 */
@Composable
fun ProxyLinkSheet(themeMode: String, url: String, onProxyClose: () -> Unit) {
    val context = LocalContext.current
    val account = AccountManagerSingleton.getActiveAccountOrNull() ?: return
    val accountManager = AccountManager.get(context)
    val base64Url = proxyBase64Url(url)
    // Keying by url gives each link its own view model, so reopening the same link reuses the
    // instance already holding its token.
    val viewModel: ProxySpamViewModel = viewModel(
        key = "proxy_$url",
        factory = ProxySpamViewModel.Factory(accountManager, account, url, base64Url),
    )
    // Keyed on the view model, the token request runs once per instance.
    LaunchedEffect(viewModel) { viewModel.getTokenForCookies() }
    val token = viewModel.accessToken.collectAsState()
    // The account's stored language wins, and the device language fills in when none is stored.
    val language = accountManager.getUserData(account, "language") ?: Locale.getDefault().language
    ProxyWebView(
        themeMode = themeMode,
        context = context,
        language = language,
        base64Url = viewModel.base64Url,
        url = viewModel.url,
        token = token.value,
        onProxyClose = onProxyClose,
    )
}
