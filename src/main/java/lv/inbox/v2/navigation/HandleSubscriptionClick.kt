package lv.inbox.v2.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * A tap on a purchase offer: with Play services the in-app subscription dialog opens
 * ([onShowDialog]); without them the premium web page.
 */
internal fun handleSubscriptionClick(context: Context, onShowDialog: () -> Unit) {
    val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    if (status == ConnectionResult.SUCCESS) {
        onShowDialog()
    } else {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/premium"))
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AppDrawerScaffold", "Failed to open subscription URL", e)
        }
    }
}
