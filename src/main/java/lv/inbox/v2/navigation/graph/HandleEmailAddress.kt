/*
 * Turns an encoded route argument into compose recipients: mailto URIs go to the view model's
 * mailto handler, and anything else is read as a JSON email address.
 */
package lv.inbox.v2.navigation.graph

import android.net.Uri
import com.google.gson.Gson
import lv.inbox.v2.compose.data.ComposeViewModel
import lv.inbox.v2.messagelist.model.EmailAddress

internal suspend fun handleEmailAddress(
    emailAddress: String?,
    composeViewModel: ComposeViewModel,
) {
    // A missing argument leaves the compose state untouched.
    if (emailAddress == null) return
    val decoded = Uri.decode(emailAddress)
    // Check if this is a MailTo URI
    val isMailTo = decoded.startsWith("mailto:", ignoreCase = true)
    if (isMailTo) {
        val uri = Uri.parse(decoded)
        composeViewModel.prepareMailTo(uri)
    } else {
        var decodedAddress: EmailAddress?
        try {
            decodedAddress = Gson().fromJson(
                decoded,
                EmailAddress::class.java,
            )
        } catch (e: Exception) {
            // Malformed JSON is dropped silently, so no recipient is set.
            decodedAddress = null
        }
        decodedAddress?.let { composeViewModel.setToEmail(it) }
    }
}
