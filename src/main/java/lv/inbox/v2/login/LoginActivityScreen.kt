/*
 * Draws the sign-in form and connects it to an AuthenticationViewModel scoped to the activity, so
 * other screens in that activity share the same instance. This needs the composition's context to
 * be a ComponentActivity, or the cast throws. The fields survive configuration changes through
 * rememberSaveable. An empty field is caught locally and its warning replaces the server error.
 * Two effects navigate: one for auto-login on entry, and one reacting to loggedIn after a
 * successful sign-in.
 */
package lv.inbox.v2.login

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import lv.inbox.mailapp.R
import lv.inbox.v2.navigation.Screen

/**
 * The login screen (route [Screen.AuthenticationScreen]): user name and password -> sign-in ->
 * the home route. With [shouldAutoLogin] and an account already on the device it goes home at once.
 */
@Composable
fun LoginActivityScreen(
    navController: NavController,
    shouldAutoLogin: Boolean,
    authenticationViewModel: AuthenticationViewModel = hiltViewModel(LocalContext.current as ComponentActivity),
) {
    val state by authenticationViewModel.state.collectAsState()
    var userName by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Becomes true when the button is pressed with an empty field, and false on the next edit of
    // either field.
    var emptyField by rememberSaveable { mutableStateOf(false) }

    fun goHome() {
        navController.navigate(Screen.HomeListScreen.route) {
            // popUpTo(0) with inclusive clears the whole back stack, so back from home leaves the
            // app instead of returning here. launchSingleTop avoids a second home entry.
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }

    LaunchedEffect(shouldAutoLogin) {
        // Keyed on shouldAutoLogin, so it runs on entry and again only if that flag changes. It
        // reads account at that moment.
        if (shouldAutoLogin && authenticationViewModel.account != null) goHome()
    }
    LaunchedEffect(state.loggedIn) {
        if (state.loggedIn) {
            // The flag is cleared before navigating, so when the effect restarts with false it
            // does nothing.
            authenticationViewModel.onLoggedInHandled()
            goHome()
        }
    }

    Surface(Modifier.fillMaxSize().testTag("login_screen"), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = userName,
                onValueChange = { userName = it; emptyField = false },
                label = { Text(stringResource(R.string.login_user_name)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth().testTag("login_user_name"),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; emptyField = false },
                label = { Text(stringResource(R.string.login_password)) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().testTag("login_password"),
            )
            Spacer(Modifier.height(24.dp))
            // The button is disabled while a request runs, so a second press can't start a
            // parallel sign-in.
            Button(
                onClick = {
                    if (userName.isBlank() || password.isEmpty()) {
                        emptyField = true
                    } else {
                        authenticationViewModel.onAuthenticationEvents(
                            password = password,
                            event = AuthenticationEvents.OnLogIn(userName.trim()),
                            partialAsJwt = "",
                        )
                    }
                },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth().testTag("login_button"),
            ) {
                Text(stringResource(R.string.login_button))
            }
            Spacer(Modifier.height(16.dp))
            if (state.isLoading) CircularProgressIndicator(Modifier.testTag("login_progress"))
            // The local warning wins over state.error. For example, after a refused sign-in,
            // pressing with an empty password shows the warning, and typing brings the server
            // error back.
            val error = if (emptyField) stringResource(R.string.login_empty_field) else state.error
            if (error != null) {
                Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("login_error"))
            }
        }
    }
}
