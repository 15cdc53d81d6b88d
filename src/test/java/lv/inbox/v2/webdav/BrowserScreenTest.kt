package lv.inbox.v2.webdav

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import lv.inbox.stub.StubServer
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.settings.SettingsDataStore
import lv.inbox.v2.webdav.data.ThumbResolver
import lv.inbox.v2.webdav.network.WebDavClient
import lv.inbox.v2.webdav.storage.FileStorage
import lv.inbox.v2.webdav.ui.BrowserScreen
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel_Factory
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** BrowserScreen, the Files tab's host, on its view model against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@HiltAndroidTest
@Config(application = HiltTestApplication::class)
@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    private val hilt = HiltAndroidRule(this)
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hilt).around(compose)

    @Inject lateinit var client: WebDavClient
    @Inject lateinit var storage: FileStorage
    @Inject lateinit var settings: SettingsDataStore
    @Inject lateinit var thumbResolver: ThumbResolver

    private val server = StubServer().installAll().start()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("mailapp.server")
    }

    private fun waitForItem(name: String) = compose.waitUntilAtLeastOneExists(hasTestTag("webdav_item_$name"), 10_000)

    @Test
    fun browsesRenamesThroughTheItemSheetSwitchesToGridAndCreatesAFolder() {
        System.setProperty("mailapp.server", server.url)
        hilt.inject()
        val context = ApplicationProvider.getApplicationContext<Context>()
        AccountManagerSingleton.init(context)
        AccountManagerSingleton.addAccount("anna@mail.example", server.issueToken("anna@mail.example"), null)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val vm = WebDavViewModel_Factory.newInstance(context, client, thumbResolver, storage, settings)
        compose.setContent { BrowserScreen(vm, {}, null, null, AccountManagerSingleton) }

        waitForItem("notes.txt")
        compose.onNodeWithTag("webdav_item_Documents").performClick()
        waitForItem("report.txt")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForItem("notes.txt")

        compose.onNodeWithTag("webdav_item_notes.txt").performTouchInput { longClick() }
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithText("New name").performTextClearance()
        compose.onNodeWithText("New name").performTextInput("list.txt")
        compose.onAllNodesWithText("Rename").onLast().performClick()
        waitForItem("list.txt")
        compose.onNodeWithContentDescription("Cancel").performClick()

        compose.onNodeWithContentDescription("View mode").performClick()
        compose.onNodeWithText("Grid").performClick()
        compose.onNodeWithContentDescription("New folder").performClick()
        compose.onNodeWithText("New folder").performClick()
        compose.onNodeWithText("Folder name").performTextInput("Zed")
        compose.onNodeWithText("Create").performClick()
        waitForItem("Zed")
    }
}
