/*
 * Turns the intent a tapped push notification starts the app with into a navigation route.
 * pushOpenParams reads the extras into PushOpenParams. rememberPushOpenRoute hands those to
 * PushOpenViewModel.resolve, and route() maps the resulting PushOpenResult to a route string held
 * in Compose state. Callers watch that state, navigate when it turns non-null and then set it back
 * to null.
 */
package lv.inbox.v2.push

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import lv.inbox.v2.navigation.Screen

/** Extras of the intent that a tapped push notification starts MainActivity with. */
object PushExtras {
	const val ACCOUNT = "push_account"
	const val FOLDER = "push_folder"
	const val MSGUID = "push_msguid"
	const val SUBJECT = "push_subject"
	const val FROM = "push_from"
	const val ACTION = "push_action"
}

/** The push parameters an intent carries, or null when it did not come from a notification. */
fun pushOpenParams(intent: Intent?): PushOpenParams? {
	// A null intent, or one without extras, is not a push intent.
	val extras = intent?.extras ?: return null
	// The account extra marks a push intent: without it nothing is opened, whatever else the
	// extras hold.
	val account = extras.getString(PushExtras.ACCOUNT) ?: return null
	// Notification payloads carry every value as text, so numbers are read either way.
	@Suppress("DEPRECATION")
	return PushOpenParams(
		account = account,
		folderName = extras.getString(PushExtras.FOLDER).orEmpty(),
		msguid = extras.get(PushExtras.MSGUID)?.toString()?.toLongOrNull() ?: 0L,
		subject = extras.getString(PushExtras.SUBJECT).orEmpty(),
		from = extras.getString(PushExtras.FROM).orEmpty(),
		action = extras.get(PushExtras.ACTION)?.toString()?.toIntOrNull() ?: PushOpenViewModel.DEFAULT_ACTION,
	)
}

/**
 * The route that shows the result: the message list, the message view, or for a notification's
 * reply or forward action the compose screen with that action on the message.
 */
fun PushOpenResult.route(): String = when (this) {
	// encodedEnvelope already arrives URI-encoded, so only the time is encoded here, and a null
	// time becomes an empty parameter.
	PushOpenResult.OpenHome -> Screen.HomeListScreen.route
	is PushOpenResult.OpenMessage ->
		if (action == PushOpenViewModel.DEFAULT_ACTION) "message_view?message=$encodedEnvelope"
		else "compose_message?message=$encodedEnvelope&action=$action&time=${Uri.encode(time.orEmpty())}"
}

/**
 * The deep-link route for a push intent: null until PushOpenViewModel has resolved it, and for
 * intents that did not come from a notification. Set it back to null once it is handled.
 */
@Composable
fun rememberPushOpenRoute(intent: Intent?): MutableState<String?> {
	// Both are keyed on the intent, so a new intent re-reads its extras and starts again from a
	// null route.
	val params = remember(intent) { pushOpenParams(intent) }
	val route = remember(intent) { mutableStateOf<String?>(null) }
	if (params != null) {
		val viewModel = hiltViewModel<PushOpenViewModel>()
		// Keyed on params, a data class compared by value, so recomposing with equal extras does
		// not resolve again. The view model is only requested when params exist.
		LaunchedEffect(params) {
			route.value = viewModel.resolve(params).route()
		}
	}
	return route
}
