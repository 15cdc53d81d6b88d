package lv.inbox.mailapp.util

import android.content.Context
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** App-wide constants: the android.accounts type of the app's accounts and the User-Agent it sends. */
class AppConf @Inject constructor(@ApplicationContext private val context: Context) {

    fun getAccountType(): String = ACCOUNT_TYPE

    fun getUA(): String {
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0"
        return "MailApp/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    companion object {
        const val ACCOUNT_TYPE = "ee.mail.account"
    }
}
