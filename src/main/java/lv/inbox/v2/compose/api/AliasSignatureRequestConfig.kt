/*
 * Builds the absolute URLs for the identity, alias list and per-signature endpoints on the login
 * host.
 */
package lv.inbox.v2.compose.api

object AliasSignatureRequestConfig {

    fun read(): String = "https://login.postbox.example/api/1/user/identity/identity"
    fun readAlias(): String = "https://login.postbox.example/api/pub/user/identities"
    fun signatureById(signatureId: Int): String = "https://login.postbox.example/api/pub/user/signatures/$signatureId"

}
