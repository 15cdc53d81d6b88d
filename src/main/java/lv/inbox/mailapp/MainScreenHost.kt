package lv.inbox.mailapp

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.navigation.material.ExperimentalMaterialNavigationApi
import com.google.accompanist.navigation.material.rememberBottomSheetNavigator
import kotlinx.coroutines.launch
import lv.inbox.mailapp.theme.JetPackComposeTheme
import lv.inbox.v2.PermissionViewModel
import lv.inbox.v2.navigation.NavigationMain
import lv.inbox.v2.push.rememberPushOpenRoute
import lv.inbox.v2.settings.SettingsViewModel

/** What an intent asks the app to do: share into a new message, a mailto: link, or nothing. */
data class LaunchRequest(
    val singleUri: Uri? = null,
    val multipleUris: List<Uri>? = null,
    val mailtoUri: Uri? = null,
    val shareText: String? = null,
    val shareSubject: String? = null,
) {
    companion object {
        fun from(intent: Intent?): LaunchRequest {
            if (intent == null) return LaunchRequest()
            return when (intent.action) {
                Intent.ACTION_SEND -> LaunchRequest(
                    singleUri = intent.parcelable(Intent.EXTRA_STREAM),
                    shareText = intent.getStringExtra(Intent.EXTRA_TEXT),
                    shareSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
                )
                Intent.ACTION_SEND_MULTIPLE -> LaunchRequest(
                    multipleUris = intent.parcelableList(Intent.EXTRA_STREAM),
                    shareText = intent.getStringExtra(Intent.EXTRA_TEXT),
                    shareSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
                )
                Intent.ACTION_VIEW, Intent.ACTION_SENDTO ->
                    LaunchRequest(mailtoUri = intent.data?.takeIf { it.scheme.equals("mailto", ignoreCase = true) })
                else -> LaunchRequest()
            }
        }

        @Suppress("DEPRECATION")
        private fun Intent.parcelable(name: String): Uri? =
            if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(name, Uri::class.java) else getParcelableExtra(name)

        @Suppress("DEPRECATION")
        private fun Intent.parcelableList(name: String): List<Uri>? =
            if (Build.VERSION.SDK_INT >= 33) getParcelableArrayListExtra(name, Uri::class.java) else getParcelableArrayListExtra(name)
    }
}

/**
 * MainActivity's screen: reads the intent into NavigationMain's parameters, asks for the runtime
 * permissions the screens request, and shows NavigationMain in the app theme.
 */
class MainScreenHost(private val activity: ComponentActivity) {

    /** The latest intent (from onCreate or onNewIntent). */
    private val currentIntent = mutableStateOf<Intent?>(null)

    @OptIn(ExperimentalMaterialNavigationApi::class)
    fun onCreate() {
        val permissionViewModel = ViewModelProvider(activity)[PermissionViewModel::class.java]
        val settingsViewModel = ViewModelProvider(activity)[SettingsViewModel::class.java]
        currentIntent.value = activity.intent

        val permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            permissionViewModel.refresh()
        }
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                permissionViewModel.permissionRequests.collect { permissionLauncher.launch(it.toTypedArray()) }
            }
        }

        val night = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val themeMode = if (night) "dark" else "light"

        activity.setContent {
            val intent = currentIntent.value
            val request = remember(intent) { LaunchRequest.from(intent) }
            // Push hook (shell2): the route a tapped notification leads to, null for other intents;
            // set back to null once handled.
            val deepLinkRoute: MutableState<String?> = rememberPushOpenRoute(intent)
            val bottomSheetNavigator = rememberBottomSheetNavigator()
            val navController = rememberNavController(bottomSheetNavigator)
            JetPackComposeTheme(themeMode) {
                NavigationMain(
                    singleUri = request.singleUri,
                    multipleUris = request.multipleUris,
                    mailtoUri = request.mailtoUri,
                    shareText = request.shareText,
                    shareSubject = request.shareSubject,
                    navController = navController,
                    bottomSheetNavigator = bottomSheetNavigator,
                    permissionViewModel = permissionViewModel,
                    settingsViewModel = settingsViewModel,
                    themeMode = themeMode,
                    deepLinkRoute = deepLinkRoute.value,
                    onDeepLinkRouteHandled = { deepLinkRoute.value = null },
                )
            }
        }
    }

    fun onNewIntent(intent: Intent) {
        currentIntent.value = intent
    }
}
