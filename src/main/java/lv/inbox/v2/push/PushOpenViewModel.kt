/*
 * Turns a tapped push notification into a navigation result. Pushes with a blank account or
 * folder, with an account not on the device, or with neither an auth nor a refresh token return
 * OpenHome. Otherwise it refreshes the folder's envelope list and looks the message up locally
 * through up to three fallback queries. A found envelope is returned as OpenMessage. Update errors
 * and timeouts only add context to a Crashlytics report when the lookup fails.
 */
package lv.inbox.v2.push

import android.accounts.Account
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.NoSuchElementException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compose.data.ComposeAction
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.EnvelopeInteractor
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.util.DataState

@HiltViewModel
class PushOpenViewModel @Inject constructor(
	private val envelopeInteractor: EnvelopeInteractor,
	private val accountManagerSingleton: AccountManagerSingleton
) : ViewModel() {

	companion object {
		private const val TAG = "PushOpen"
		val DEFAULT_ACTION = ComposeAction.NEW_MESSAGE.action
	}

	/**
	 * Worst case this suspends about 30.5 s: 500 ms delay plus a 15 s update wait on an account
	 * switch, then up to three 5 s lookups.
	 */
	suspend fun resolve(params: PushOpenParams): PushOpenResult {
		// 1. Validate push params
		if (params.account.isBlank() || params.folderName.isBlank()) {
			Log.w(TAG, "Missing account/folder in push, opening home")
			return PushOpenResult.OpenHome
		}

		// 2. Check account exists on device
		val androidAccounts = accountManagerSingleton.getAccounts()
		// Matching is by exact account name only.
		val accountExists = androidAccounts.any { it.name == params.account }
		if (!accountExists) {
			Log.w(TAG, "Account ${params.account} no longer exists on device, opening home")
			return PushOpenResult.OpenHome
		}

		// 3. Check token validity
		val account = Account(params.account, AppConf.ACCOUNT_TYPE)
		val authToken = accountManagerSingleton.getAuthTokenForAccount(account)
		val refreshToken = accountManagerSingleton.getRefreshTokenForAccount(account)
		// Either token alone is enough to continue; home opens only when both are null or empty.
		if (authToken.isNullOrEmpty() && refreshToken.isNullOrEmpty()) {
			Log.w(TAG, "No auth or refresh token for account ${params.account}, opening home")
			return PushOpenResult.OpenHome
		}

		// 4. Update envelope database
		// The update error is kept for Crashlytics reporting if the envelope can't be resolved
		var dbUpdateError: Throwable? = null
		// Set when the update wait yields null: a 15 s timeout, or in the switch branch a flow
		// that ends without a match.
		var dbUpdateNoResult = false
		try {
			val currentActiveAccount = accountManagerSingleton.getActiveAccountOrNull()

			if (currentActiveAccount?.name == params.account) {
				var emissionCount = 0
				// first throws NoSuchElementException if the flow completes without a match, which
				// the catch below only logs.
				val result = withTimeoutOrNull(15000) {
					envelopeInteractor.updateEnvelopeListDatabaseFromPush(
						account = params.account,
						folder = params.folderName
					).first { dataState: DataState<List<EnvelopeModel>> ->
						emissionCount++
						when {
							// Loading is skipped, and any error message ends the wait at once.
							dataState.isLoading -> false
							dataState.message != null -> true
							// The second emission with data is skipped even if it holds the
							// message: for loading, list, list, only the third emission can match.
							emissionCount == 2 && dataState.data != null -> false
							else -> dataState.data?.any { envelope ->
								envelope.msguid == params.msguid
							} == true
						}
					}
				}
				if (result == null) {
					dbUpdateNoResult = true
				} else if (result.message != null) {
					dbUpdateError = IllegalStateException("DB update from push error: ${result.message}")
				}
			} else {
				// The active account is switched before the update, followed by a 500 ms pause.
				accountManagerSingleton.setActiveAccount(account)
				delay(500)
				val result = withTimeoutOrNull(15000) {
					envelopeInteractor.updateEnvelopeListDatabaseFromPush(
						account = params.account,
						folder = params.folderName
					).firstOrNull { dataState: DataState<List<EnvelopeModel>> ->
						when {
							dataState.isLoading -> false
							// Unlike the same-account branch, no error message ends the wait.
							// Emissions are accepted only when their data holds the msguid, so a
							// non-null message here arrives alongside a match.
							dataState.message == "Network error" -> false
							else -> dataState.data?.any { envelope ->
								envelope.msguid == params.msguid
							} == true
						}
					}
				}
				if (result == null) {
					dbUpdateNoResult = true
					Log.w(TAG, "DB update after account switch finished without finding the message")
				} else if (result.message != null) {
					dbUpdateError = IllegalStateException("DB update after account switch error: ${result.message}")
				}
			}
		} catch (e: NoSuchElementException) {
			// Not stored in dbUpdateError, so a completed flow without a match is not reported as
			// an update failure.
			Log.e(TAG, "Error updating database", e)
		} catch (e: Exception) {
			dbUpdateError = e
			Log.e(TAG, "Error updating database", e)
		}

		// 5. Retrieve resolved envelope: by msguid, then by msguid and subject,
		// then by subject and sender
		val finalEnvelope: EnvelopeModel? = run {
			// A msguid of zero or below skips the direct lookup.
			val envelope: EnvelopeModel? = if (params.msguid > 0) {
				withTimeoutOrNull(5000) {
					envelopeInteractor.getEnvelopeByMsguid(
						account = params.account,
						folder = params.folderName,
						msguid = params.msguid
					).filterNotNull().first()
				}
			} else null

			// Both fallbacks need a non-empty subject, since the sender query is nested inside
			// this branch. The subject query still passes params.msguid, even when it is not
			// positive.
			envelope ?: if (params.subject.isNotEmpty()) {
				withTimeoutOrNull(5000) {
					envelopeInteractor.getEnvelopeByMsguidAndSubject(
						account = params.account,
						folder = params.folderName,
						msguid = params.msguid,
						subject = params.subject
					).filterNotNull().first()
				} ?: if (params.from.isNotEmpty()) {
					withTimeoutOrNull(5000) {
						envelopeInteractor.getEnvelopeBySubjectAndFrom(
							account = params.account,
							folder = params.folderName,
							subject = params.subject,
							from = params.from
						).filterNotNull().first()
					}
				} else null
			} else null
		}

		if (finalEnvelope == null) {
			Log.w(TAG, "Envelope not found, opening home")
			// Non-fatal: user sees notification but message doesn't exist in DB.
			// Log the resolution failure with context so it's visible in Crashlytics.
			runCatching {
				// runCatching keeps any Crashlytics failure from stopping the OpenHome return.
				val crashlytics = FirebaseCrashlytics.getInstance()
				crashlytics.setCustomKey("push_msguid", params.msguid)
				crashlytics.setCustomKey("push_folder", params.folderName)
				crashlytics.setCustomKey("push_has_subject", params.subject.isNotEmpty())
				crashlytics.setCustomKey("push_has_from", params.from.isNotEmpty())
				crashlytics.setCustomKey("push_db_update_failed", dbUpdateError != null)
				crashlytics.setCustomKey("push_db_update_no_result", dbUpdateNoResult)
				crashlytics.log(
					"PUSH_OPEN_FAILED: envelope not found " +
						"msguid=${params.msguid} folder=${params.folderName} " +
						"dbError=${dbUpdateError != null} noResult=${dbUpdateNoResult}"
				)
				// Record a non-fatal exception so it shows up in Crashlytics Issues
				dbUpdateError?.let { error ->
					crashlytics.recordException(
						Exception("Push open failed: DB update error", error)
					)
				}
			}
			return PushOpenResult.OpenHome
		}

		// The envelope travels as URI-encoded Gson JSON.
		val encodedEnvelope = Uri.encode(Gson().toJson(finalEnvelope))
		Log.d(TAG, "Resolved envelope msguid=${finalEnvelope.msguid}, folder=${finalEnvelope.folder}")

		// The action comes from the push params, not from the envelope.
		return PushOpenResult.OpenMessage(
			encodedEnvelope,
			params.action,
			finalEnvelope.recievedDateTime
		)
	}
}
