/*
 * Fetches and updates an account's user data, avatar and mailbox quota over HTTP, sending a bearer
 * token with each call. The GET calls share call(), which turns failures into IOException and
 * returns the body text. Each public method then decodes that text with the shared lenient json
 * into its serializable class. The upload builds its own POST because it sends a JPEG body. The
 * companion also decides, from a decoded ActiveTransaction, whether the paid product or its trial
 * is running.
 */
package lv.inbox.v2.rest

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The account's user data (names, the active Mail Plus transaction), its avatar URL and the
 * avatar upload, from the provider's user API. Every call carries the account's access token.
 */
@Singleton
class UserDataApiService @Inject constructor(
    private val client: HttpClient,
) {
    suspend fun getUserData(token: String): UserData =
        json.decodeFromString(UserData.serializer(), call(USER_URL, token))

    /** Null when the account has no avatar of its own. */
    suspend fun getAvatarUrl(token: String): String? =
        json.decodeFromString(Avatar.serializer(), call(AVATAR_URL, token)).url

    /** Uploads a JPEG image as the account's avatar and returns its new URL. */
    suspend fun uploadAvatar(token: String, jpeg: ByteArray): String? {
        val response = client.post(AVATAR_URL) {
            header("Authorization", "Bearer $token")
            contentType(ContentType.Image.JPEG)
            setBody(jpeg)
        }
        // Any non-2xx status, 401 included, throws here with the status in the message. A success
        // whose body has no url returns null.
        if (!response.status.isSuccess()) throw IOException("Avatar upload failed: ${response.status}")
        return json.decodeFromString(Avatar.serializer(), response.bodyAsText()).url
    }

    suspend fun getQuota(token: String, accountName: String): QuotaResponse =
        json.decodeFromString(QuotaResponse.serializer(), call(quotaUrl(accountName), token))

    private suspend fun call(url: String, token: String): String {
        val response = client.get(url) { header("Authorization", "Bearer $token") }
        // A 401 gets its own message, apart from other failures. Both are IOException, so callers
        // catch them alike unless they read the message.
        if (response.status == HttpStatusCode.Unauthorized) throw IOException("Unauthorized")
        if (!response.status.isSuccess()) throw IOException("Request failed: ${response.status}")
        return response.bodyAsText()
    }

    @Serializable
    class Avatar(val url: String? = null)

    /**
     * percentUsed and quota have no defaults, so a result object missing either fails to decode
     * with a serialization error. used falls back to 0.
     */
    @Serializable
    class Quota(val percentUsed: Int, val quota: Long, val used: Long = 0)

    /**
     * result is null when the response has no result field.
     */
    @Serializable
    class QuotaResponse(val result: Quota? = null)

    companion object {
        const val USER_URL = "https://login.postbox.example/api/pub/user"
        const val AVATAR_URL = "https://login.postbox.example/api/pub/user/avatar"
        fun quotaUrl(accountName: String) = "https://api.provider.example/mailbox/$accountName/quota"

        /**
         * ignoreUnknownKeys lets extra server fields pass without breaking decoding, and absent
         * fields take the defaults declared in the classes.
         */
        val json = Json { ignoreUnknownKeys = true }

        /** The Mail Plus purchase the server holds for the account: product, state and end time (epoch ms). */
        @Serializable
        data class ActiveTransaction(
            val product: String,
            val status: String,
            val validUntil: Long,
        )

        @Serializable
        data class UserData(
            val forename: String? = null,
            val surname: String? = null,
            val activeTransaction: ActiveTransaction? = null,
        ) {
            /**
             * Both checks need product MAIL_PLUS, the exact status string, and validUntil strictly
             * after the device clock. A transaction ending at the current millisecond already
             * counts as ended, and a wrong device clock changes the answer.
             */
            companion object {
                const val MAIL_PLUS = "mailplus"

                /** Mail Plus is active only for a paid Mail Plus transaction that has not ended. */
                fun isMailPlusActive(activeTransaction: ActiveTransaction?): Boolean =
                    activeTransaction != null &&
                        activeTransaction.product == MAIL_PLUS &&
                        activeTransaction.status == "active" &&
                        activeTransaction.validUntil > System.currentTimeMillis()

                /** A Mail Plus trial that has not ended. */
                fun isTrial(activeTransaction: ActiveTransaction?): Boolean =
                    activeTransaction != null &&
                        activeTransaction.product == MAIL_PLUS &&
                        activeTransaction.status == "trial" &&
                        activeTransaction.validUntil > System.currentTimeMillis()
            }
        }
    }
}
