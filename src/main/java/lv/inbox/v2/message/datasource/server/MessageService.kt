/*
 * Wraps the mail API's per-message calls on a Ktor HttpClient. Every call builds its URL from
 * BASE_URL, account, folder and uid, and adds a bearer token through auth. The reply then goes
 * through checked, which turns a non-success status into an IOException. Message JSON is parsed
 * with Gson, while the spam, block, send and draft calls hand the checked response back to the
 * caller. Attachments are streamed to a file, and calls with no account name use the active
 * account's token.
 */
package lv.inbox.v2.message.datasource.server

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lv.inbox.v2.login.AccountManagerSingleton
import lv.inbox.v2.message.model.Message

/**
 * The mail API's message calls. Every call carries the account's access token as a bearer token;
 * a reply that is not a success throws an IOException with its status.
 */
class MessageService(
    private val httpClient: HttpClient,
    private val accountManagerSingleton: AccountManagerSingleton,
) {

    /**
     * Account and folder are percent-encoded for the path, so spaces and reserved characters in
     * them do not break the URL; msguid is written as a plain number.
     */
    private fun messageUrl(account: String, folder: String, msguid: Long) =
        "$BASE_URL/mailbox/${account.encodeURLPathPart()}/folders/${folder.encodeURLPathPart()}/messages/$msguid"

    /**
     * Picks the account whose name matches, else the active one (also when account is null). When
     * that gives no account or no token, the request goes out without an Authorization header.
     */
    private fun HttpRequestBuilder.auth(account: String?) {
        val acct = accountManagerSingleton.getAccounts().firstOrNull { it.name == account }
            ?: accountManagerSingleton.getActiveAccountOrNull()
        acct?.let { accountManagerSingleton.getAuthTokenForAccount(it) }?.let {
            header(HttpHeaders.Authorization, "Bearer $it")
        }
    }

    private suspend fun HttpResponse.checked(): HttpResponse {
        // The message holds only the encoded path, the status and the body text, for example
        // "/mailbox/a/folders/INBOX/messages/7/_spam: 403 Forbidden …"; host and query are not in
        // it.
        if (!status.isSuccess()) throw IOException("${call.request.url.encodedPath}: $status ${bodyAsText()}")
        return this
    }

    suspend fun getMessageFromServer(
        account: String,
        folder: String,
        msguid: Long,
        txt: String,
        inline: Boolean,
        html2txtImg: Boolean,
        max: Long,
    ): Message {
        val text = httpClient.get(messageUrl(account, folder, msguid)) {
            auth(account)
            parameter("txt", txt)
            parameter("inline", inline)
            parameter("html2txtImg", html2txtImg)
            parameter("max", max)
        }.checked().bodyAsText()
        // A new Gson per call; fields missing from the JSON keep Message's defaults.
        return Gson().fromJson(text, Message::class.java)
    }

    suspend fun reportSpam(account: String, folder: String, msguid: Long): HttpResponse =
        httpClient.post("${messageUrl(account, folder, msguid)}/_spam") { auth(account) }.checked()

    suspend fun notSpam(account: String, folder: String, msguid: Long): HttpResponse =
        httpClient.post("${messageUrl(account, folder, msguid)}/_notspam") { auth(account) }.checked()

    suspend fun blockSender(account: String, folder: String, msguid: Long): HttpResponse =
        httpClient.post("${messageUrl(account, folder, msguid)}/_block") { auth(account) }.checked()

    /** The raw RFC 822 source of the message. */
    suspend fun messageEml(account: String, folder: String, msguid: Long): String =
        httpClient.get("${messageUrl(account, folder, msguid)}/eml") { auth(account) }.checked().bodyAsText()

    /** Streams the attachment at [url] into [file] and returns the file. */
    suspend fun attachmentDownload(url: String, file: File): File {
        // With prepareGet and execute, the response stays open only inside the block, so the body
        // is read there as a stream rather than loaded whole. checked runs before any byte is
        // written, so an error status leaves the file as it was.
        httpClient.prepareGet(url) { auth(null) }.execute { response ->
            response.checked()
            // The copy uses blocking java.io streams, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                response.bodyAsChannel().toInputStream().use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }
        return file
    }

    suspend fun sendMessage(requestBody: MultiPartFormDataContent): HttpResponse =
        httpClient.post("$BASE_URL/mailbox/messages/_send") {
            // auth(null) means send and draft always use the active account.
            auth(null)
            setBody(requestBody)
        }.checked()

    suspend fun saveDraft(requestBody: MultiPartFormDataContent): HttpResponse =
        httpClient.post("$BASE_URL/mailbox/messages/_draft") {
            auth(null)
            setBody(requestBody)
        }.checked()

    companion object {
        const val BASE_URL = "https://api.provider.example"
    }
}
