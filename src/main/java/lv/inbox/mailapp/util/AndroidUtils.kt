package lv.inbox.mailapp.util

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

object AndroidUtils {

    /** Android 10 (API 29) or later. */
    fun isPost10(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** Lets the WebView darken its page when the app's theme is "dark". */
    fun addDarkThemeWebView(webSettings: WebSettings, theme: String, context: Context) {
        if (theme != "dark") return
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) && isPost10()) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true)
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            @Suppress("DEPRECATION")
            WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON)
        }
    }
}
