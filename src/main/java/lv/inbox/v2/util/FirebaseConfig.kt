/*
 * Reads FirebaseRemoteConfig.getInstance() values and reports them through callbacks. Neither
 * function fetches or activates, so each sees only the values the instance already holds.
 */
package lv.inbox.v2.util

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

/** Reads Remote Config flags for the composables, answering through callbacks. */
object FirebaseConfig {
    private const val TAG = "FirebaseConfig"

    /** Hands [key] read as a Boolean to [onResult], or the failure to [onError]. */
    fun get(key: String, onError: (Exception, String?) -> Unit, onResult: (Boolean) -> Unit) {
        val value = try {
            // asBoolean throws IllegalArgumentException for text that is not a boolean; then only
            // onError runs.
            FirebaseRemoteConfig.getInstance().getValue(key).asBoolean()
        } catch (e: Exception) {
            onError(e, e.message)
            return
        }
        onResult(value)
    }

    /** Hands the value of [key] to [onResult]; [read] gives its reading for the log. */
    fun get(key: String, read: (FirebaseRemoteConfigValue) -> Any, onResult: (Any?) -> Unit) {
        val value = FirebaseRemoteConfig.getInstance().getValue(key)
        Log.d(TAG, "$key = ${read(value)}")
        // onResult gets the FirebaseRemoteConfigValue itself, not what read returned. read only
        // feeds the debug log.
        onResult(value)
    }
}
