/*
 * Tests the account sheet's data layer without any UI: StubServerRule serves the data, and setUp
 * signs the seed account in before each test. Each test builds UserDataViewModel, PrefsViewModel
 * or PurchaseViewModel directly against one shared API client. Results that arrive later are
 * polled with waitFor, which pumps the main looper. Server state is changed through accountState
 * between loads, to drive quota and subscription rules.
 */
package lv.inbox.v2.account

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import lv.inbox.mailapp.di.AppModule
import lv.inbox.mailapp.testing.StubServerRule
import lv.inbox.mailapp.testing.signIn
import lv.inbox.mailapp.util.AppConf
import lv.inbox.stub.AccountState
import lv.inbox.stub.accountState
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.network.AuthBus
import lv.inbox.v2.prefs.PrefsViewModel
import lv.inbox.v2.rest.UserDataApiService
import lv.inbox.v2.subscription.BillingStandIn
import lv.inbox.v2.subscription.PurchaseViewModel
import lv.inbox.v2.userdata.data.UserDataViewModel
import lv.inbox.v2.userdata.data.isMailPlusAccount
import lv.inbox.v2.userdata.data.isTrialAccount
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The account sheet's data: user data, quota, the Mail Plus check and the avatar, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class AccountDataTest {
    @get:Rule
    val serverRule = StubServerRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This client is built when the test class is constructed, before the rule runs; it is first
     * used only once a test is running.
     */
    private val api = UserDataApiService(AppModule.provideHttpClient(AuthBus()))
    private val appConf = AppConf(context)
    private val accounts = AccountManagerSingleton
    /**
     * A getter, because the rule assigns the server only in before().
     */
    private val server get() = serverRule.server
    private lateinit var anna: Account

    @Before
    fun setUp() {
        anna = signIn("anna@mail.example", "password1")
    }

    /**
     * Like waitUntilDone but without compose: it pumps the main looper every 20 ms and fails once
     * 10 s have passed.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun namesAndQuotaOfTheActiveAccountComeFromTheServer() = runBlocking {
        val userData = UserDataViewModel(api, appConf, accounts)
        // The suspending load must finish before the flows below are read; first()!! requires that
        // it stored user data.
        userData.getUserDataForAccount(context, anna)
        val data = userData.getUserDataFlow(anna, context).first()!!
        assertEquals("Anna Berzina", "${data.forename} ${data.surname}")
        // The seed account has no avatar on the server, so the avatar flow's first value is null.
        assertNull(userData.getAvatarUrlFlow(anna, context).first())

        val prefs = PrefsViewModel(context, api, appConf, accounts)
        prefs.getUserQuota()
        // getUserQuota answers later, so the state is polled until it is set.
        waitFor { prefs.quotaState.value != null }
        assertEquals(AccountState.DEFAULT_QUOTA, prefs.quotaState.value!!.result!!.quota)

        // A limit just above what the mailbox holds puts the account over 95 %.
        val used = prefs.quotaState.value!!.result!!.used
        // The limit is about 2 % above usage. For example, used = 1000 gives 1000 + 20 + 1 = 1021,
        // and 1000 / 1021 is about 97.9 %. This needs a non-empty mailbox.
        server.accountState.quotaLimits[anna.name] = used + used / 50 + 1
        // Called off the main thread, the reload waits for the main looper, so the dropped value is seen before
        // the new answer can arrive.
        thread { prefs.loadQuota() }.join()
        assertNull(prefs.quotaState.value)
        waitFor { prefs.quotaState.value != null }
        // Once the reload has answered, the new limit is reflected in percentUsed.
        assertTrue(prefs.quotaState.value!!.result!!.percentUsed > 95)
    }

    @Test
    fun mailPlusCheckStaysInForce() = runBlocking {
        val userData = UserDataViewModel(api, appConf, accounts)
        val accountManager = AccountManager.get(context)
        // isMailPlusAccount and isTrialAccount take the account manager and account, so they are
        // checked after each load of user data.
        userData.getUserDataForAccount(context, anna)
        assertFalse(isMailPlusAccount(accountManager, anna))

        // The store answers unpaid.
        val purchase = PurchaseViewModel(BillingStandIn())
        purchase.purchase()
        // With the BillingStandIn given here, purchase() ends in NOT_PAID.
        assertEquals(PurchaseViewModel.PurchaseState.NOT_PAID, purchase.purchaseState.value)

        // Replaces the account's mailplus transaction on the server, then reloads user data
        // synchronously so the checks below see it.
        fun transaction(status: String, validUntil: Long) {
            server.accountState.transactions[anna.name] = buildJsonObject {
                put("product", JsonPrimitive("mailplus"))
                put("status", JsonPrimitive(status))
                put("validUntil", JsonPrimitive(validUntil))
            }
            runBlocking { userData.getUserDataForAccount(context, anna) }
        }
        // One day is 86,400,000 ms.
        val day = 24 * 3600 * 1000L
        // A trial that is still valid counts as trial and not as Mail Plus.
        transaction("trial", System.currentTimeMillis() + day)
        assertFalse(isMailPlusAccount(accountManager, anna))
        assertTrue(isTrialAccount(accountManager, anna))
        // An active status whose validUntil is in the past does not count. Only an active status
        // that is still valid does, as the next pair shows.
        transaction("active", System.currentTimeMillis() - day)
        assertFalse(isMailPlusAccount(accountManager, anna))
        transaction("active", System.currentTimeMillis() + day)
        assertTrue(isMailPlusAccount(accountManager, anna))
    }
}
