/*
 * Thin suspend wrappers that fetch the identities, the account identity and one signature by id
 * through ServiceBuilder.get. Each call deserialises into the REST model class it passes, and the
 * URL comes from AliasSignatureRequestConfig.
 */
package lv.inbox.v2.compose.api

import lv.inbox.mailapp.rest.model.Alias
import lv.inbox.mailapp.rest.model.Identity
import lv.inbox.mailapp.rest.model.Signature
import lv.inbox.v2.rest.ServiceBuilder

/** The identity and signature calls of the login server (URLs from [AliasSignatureRequestConfig]). */
class AliasSignatureApiService(private val builder: ServiceBuilder) {
    suspend fun readAlias(): Alias = builder.get(AliasSignatureRequestConfig.readAlias(), Alias::class.java)

    suspend fun read(): Identity = builder.get(AliasSignatureRequestConfig.read(), Identity::class.java)

    suspend fun signatureById(signatureId: Int): Signature =
        builder.get(AliasSignatureRequestConfig.signatureById(signatureId), Signature::class.java)
}
