/*
 * Starts the app signed out and signs in through the login screen. After each screen it saves a
 * PNG of the window under target and prints every text in the semantics tree. Before the second
 * capture it waits for the mail list's loading marker to disappear, so the home image shows loaded
 * content.
 */
package lv.inbox.mailapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import lv.inbox.mailapp.testing.MailAppRule
import lv.inbox.mailapp.testing.signInThroughLoginScreen
import lv.inbox.mailapp.testing.waitForTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`): starts the stand-in server and
 * MainActivity, signs the seed user anna@mail.example in through the login screen, draws the
 * window to target/start-login.png and target/start-home.png and prints each screen's text.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val app = MailAppRule()

    @Test
    fun start() {
        waitForTag(app.compose, "login_screen")
        show("login")
        signInThroughLoginScreen(app.compose, "anna@mail.example", "password1")
        // The mail list, once its first page has come.
        app.compose.waitUntil(10_000) {
            app.compose.onAllNodesWithTag("envelope_list_loading").fetchSemanticsNodes().isEmpty()
        }
        show("home")
    }

    private fun show(name: String) {
        val file = File("target/start-$name.png")
        // Creates target when it is missing; parentFile is non-null because the path names a
        // directory.
        file.parentFile?.mkdirs()
        val root = app.compose.activity.window.decorView
        // The bitmap matches the decor view, which must already be laid out with a nonzero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread.
        app.compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        // PNG is lossless, so the quality argument 100 has no effect for it.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Matches every node in the unmerged tree, so texts inside merged elements such as buttons
        // are listed one by one.
        val texts = app.compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotBlank() }
        println("=== $name screen (screenshot: ${file.absolutePath}) ===")
        texts.forEach { println(it) }
    }
}
