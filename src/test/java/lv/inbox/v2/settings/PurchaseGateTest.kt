/*
 * Keeps two purchase checks under test: calendar sync may not be switched on for an EU-domain
 * trial account, and the subscription dialog shows the billing answer for an unpaid purchase. The
 * first test invokes OtherSectionCalendarSyncAction directly with calendar permissions already
 * granted, so only the gate can refuse, then reads back the settings flag, the platform's periodic
 * syncs, the started activity and the sheet state. The second renders SubscriptionDialog over a
 * PurchaseViewModel backed by BillingStandIn and drives it by test tags.
 */
package lv.inbox.v2.settings

import android.Manifest
import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import lv.inbox.mailapp.R
import lv.inbox.mailapp.testing.StubServerRule
import lv.inbox.mailapp.testing.signIn
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.settings.ui.OtherSectionCalendarSyncAction
import lv.inbox.v2.subscription.BillingStandIn
import lv.inbox.v2.subscription.PurchaseViewModel
import lv.inbox.v2.subscription.SubscriptionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The purchase checks stay in force: the EU-trial calendar gate and the store's unpaid answer. */
@RunWith(AndroidJUnit4::class)
class PurchaseGateTest {
    @get:Rule
    val serverRule = StubServerRule()

    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun calendarSyncIsNeverEnabledBehindTheEuTrialGate() {
        val account = signIn("anna@mail.example", "password1")
        // With both calendar permissions granted in advance, a permission refusal cannot be why
        // sync stays off.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val settings = SettingsViewModel(SettingsDataStore(context), AccountManagerSingleton)
        // The sheet starts open so the test can see the action close it.
        val sheet = mutableStateOf(true)
        var offered = false
        val action = OtherSectionCalendarSyncAction(
            PermissionViewModel(context), settings, mutableStateOf(false),
            isEuDomain = true, isTrial = true, context = context,
            onShowCalendarSubscription = { offered = true }, showSyncBottomSheet = sheet,
        )
        // The action object is callable; invoking it does what tapping the row does.
        action()
        assertFalse(settings.isCalendarSyncOn.value)
        // No periodic sync may be registered for the calendar authority on the signed-in account.
        assertTrue(ContentResolver.getPeriodicSyncs(account, "com.android.calendar").isEmpty())
        // Without Play services the offer opens in the browser instead of the in-app dialog.
        assertFalse(offered)
        // nextStartedActivity takes the activity the action launched; it must be a view intent for
        // the offer address.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://billing.provider.example/premium/mail", started.dataString)
        assertFalse(sheet.value)

        // Turning sync off is never gated.
        settings.saveCalendarSyncStatus(true)
        OtherSectionCalendarSyncAction(
            PermissionViewModel(context), settings, mutableStateOf(true), true, true, context, {}, sheet,
        )()
        assertFalse(settings.isCalendarSyncOn.value)
    }

    @Test
    fun subscriptionDialogGetsTheStoresUnpaidAnswer() {
        var closed = false
        compose.setContent { SubscriptionDialog(PurchaseViewModel(BillingStandIn()), onConfirm = { closed = true }) }
        // The buy tap goes to BillingStandIn, whose answer the dialog writes into
        // subscription_message; that text must equal the unpaid string resource.
        compose.onNodeWithTag("subscription_buy").performClick()
        compose.onNodeWithTag("subscription_message").assertTextEquals(context.getString(R.string.subscription_not_paid))
        compose.onNodeWithTag("subscription_close").performClick()
        // The close button reports through onConfirm.
        assertTrue(closed)
    }
}
