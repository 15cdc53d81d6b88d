// Stand-in for the Gemius Audience SDK (com.gemius.sdk), which no registry serves.
// Keeps the app's settings in memory and sends nothing; only the members the app calls.
package com.gemius.sdk

import android.content.Context
import android.webkit.WebSettings

object Config {
    var appName: String? = null
        private set
    var appVersion: String? = null
        private set
    var loggingEnabled: Boolean = false
        private set

    @JvmStatic
    fun setAppInfo(name: String, version: String) {
        appName = name
        appVersion = version
    }

    @JvmStatic
    fun setLoggingEnabled(enabled: Boolean) {
        loggingEnabled = enabled
    }

    /** Hands the device's browser user agent, with the app's name and version when set, to [callback]. */
    @JvmStatic
    fun getSdkUserAgent(context: Context, callback: (String) -> Unit) {
        val base = runCatching { WebSettings.getDefaultUserAgent(context) }.getOrNull()
            ?: System.getProperty("http.agent").orEmpty()
        val app = appName?.let { " $it/${appVersion.orEmpty()}" }.orEmpty()
        callback(base + app)
    }
}
