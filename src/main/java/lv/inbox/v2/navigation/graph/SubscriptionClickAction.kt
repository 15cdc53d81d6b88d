/*
 * Opens the subscription flow. When Google Play services report success, it sets shared state to
 * show the in-app subscription dialog; otherwise it opens a web page with a view intent. Any
 * failure to start that activity is logged, not thrown.
 */
package lv.inbox.v2.navigation.graph

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.android.gms.common.GoogleApiAvailability

internal class SubscriptionClickAction(
    private val context: Context,
    private val showSubscriptionDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(context)
        if (status == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            showSubscriptionDialog.value = true
        } else {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/premium"))
                // A non-Activity context can start an activity only with the new-task flag.
                if (context !is Activity) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("MessageViewGraph", "Failed to open subscription URL", e)
            }
        }
    }
}
