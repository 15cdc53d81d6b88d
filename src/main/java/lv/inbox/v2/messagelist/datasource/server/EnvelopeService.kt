/*
 * HTTP client for the mail API's envelope endpoints. Each call builds its URL from
 * EnvelopeRequestConfig with the folder escaped into a single path segment and adds the account's
 * bearer token. Bodies are encoded and decoded with mailJson. A non-success status becomes an
 * IOException through successText. The full qsync and the search wrap every failure in a Result,
 * while the other calls let exceptions reach the caller.
 */
package lv.inbox.v2.messagelist.datasource.server

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import javax.inject.Inject
import kotlinx.serialization.Serializable
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.messagelist.model.EnvelopeListResponse
import lv.inbox.v2.messagelist.model.EnvelopeModel
import lv.inbox.v2.messagelist.model.FolderDeltaModel
import lv.inbox.v2.messagelist.model.MsgUIDSetApiModel
import lv.inbox.v2.messagelist.model.MsgUIDSetRequest
import lv.inbox.v2.messagelist.model.SearchQueryRequest

/**
 * Request body of the flag PATCH: one flag is set or cleared on all listed UIDs together.
 */
@Serializable
data class FlagUpdateRequest(val msguids: List<Long>, val flag: Int, val value: Boolean)

/**
 * The target folder travels in the JSON body unescaped; only the source folder goes into the path.
 */
@Serializable
data class MoveRequest(val msguids: List<Long>, val target: String)

/** The mail API's envelope calls (EnvelopeRequestConfig's URLs). */
class EnvelopeService @Inject constructor(
    private val httpClient: HttpClient,
    private val accountManagerSingleton: AccountManagerSingleton,
) {
    /** An answer that is no UID listing (an error page) fails naming MsgUIDSetApiModel: ErrorDialogOncePerDay tells of it. */
    suspend fun uidsByFolder(account: String, folder: String): MsgUIDSetApiModel =
        httpClient.get(EnvelopeRequestConfig.uidsByFolder(account, pathSegment(folder))) {
            // Decodes through body() rather than successText, so a failing status is not turned
            // into an IOException by this code.
            bearerFor(accountManagerSingleton, account)
        }.body()

    suspend fun getFullEnvelopeList(account: String, folder: String, request: MsgUIDSetRequest): EnvelopeListResponse {
        val text = httpClient.post(EnvelopeRequestConfig.messagesByMsgUIDs(account, pathSegment(folder))) {
            bearerFor(accountManagerSingleton, account)
            contentType(ContentType.Application.Json)
            // Encoded by hand with mailJson so its default and null settings apply to the request.
            setBody(mailJson.encodeToString(request))
        }.successText()
        return mailJson.decodeFromString(text)
    }

    /** The whole folder's flags (no modseq): a failure comes back as a failed Result. */
    suspend fun qsync(account: String, folder: String): Result<FolderDeltaModel> = runCatching {
        // Anything thrown inside, the IOException of successText included, ends up as
        // Result.failure.
        val text = httpClient.get(EnvelopeRequestConfig.qsync(account, pathSegment(folder))) {
            bearerFor(accountManagerSingleton, account)
        }.successText()
        mailJson.decodeFromString<FolderDeltaModel>(text)
    }

    /** The changes since [highestmodseq]. */
    suspend fun qsync(account: String, folder: String, highestmodseq: Long, uidvalidity: Long): FolderDeltaModel {
        val text = httpClient.get(EnvelopeRequestConfig.qsync(account, pathSegment(folder))) {
            bearerFor(accountManagerSingleton, account)
            // Same endpoint as the full qsync; these two query parameters ask only for changes
            // since the given point.
            parameter("highestmodseq", highestmodseq)
            parameter("uidvalidity", uidvalidity)
        }.successText()
        return mailJson.decodeFromString(text)
    }

    suspend fun getSearchedEnvelopeList(account: String, folder: String, request: SearchQueryRequest): Result<List<EnvelopeModel>> =
        runCatching {
            val text = httpClient.post(EnvelopeRequestConfig.messageSearchByQuery(account, pathSegment(folder))) {
                bearerFor(accountManagerSingleton, account)
                contentType(ContentType.Application.Json)
                setBody(mailJson.encodeToString(request))
            }.successText()
            // The response is a bare JSON array of envelopes.
            mailJson.decodeFromString<List<EnvelopeModel>>(text)
        }

    suspend fun updateMessageFlags(account: String, folder: String, msguids: List<Long>, flag: Int, value: Boolean) {
        // The response text is discarded; successText is called only to throw on a failing status.
        httpClient.patch(EnvelopeRequestConfig.updateMessageFlags(account, pathSegment(folder))) {
            bearerFor(accountManagerSingleton, account)
            contentType(ContentType.Application.Json)
            setBody(mailJson.encodeToString(FlagUpdateRequest(msguids, flag, value)))
        }.successText()
    }

    suspend fun moveMessages(account: String, folder: String, msguids: List<Long>, target: String) {
        // As with the flag update, only the status is checked.
        httpClient.post(EnvelopeRequestConfig.moveMessages(account, pathSegment(folder))) {
            bearerFor(accountManagerSingleton, account)
            contentType(ContentType.Application.Json)
            setBody(mailJson.encodeToString(MoveRequest(msguids, target)))
        }.successText()
    }
}
