/*
 * Defines the compose screen's alias and signature lookups and binds them to whichever account is
 * active at call time. Each call resolves the account afresh, so switching accounts between two
 * calls changes which account the second call asks.
 */
package lv.inbox.v2.compose.api

import javax.inject.Inject
import lv.inbox.v2.compose.model.Alias
import lv.inbox.v2.compose.model.Signature
import lv.inbox.v2.login.AccountManagerSingleton

/** Sender identities and signatures of the active account. */
interface AliasSignatureService {
    suspend fun readAlias(): Alias

    suspend fun signatureById(id: Int): Signature
}

/** [AliasSignatureService] through [AliasSignatureApiServiceImpl] for the active account. */
class ActiveAccountAliasSignatureService @Inject constructor(
    private val api: AliasSignatureApiServiceImpl,
    private val accountManagerSingleton: AccountManagerSingleton,
) : AliasSignatureService {
    /**
     * Throws IllegalStateException when no account is active, so callers reach this only after
     * sign-in or must catch it.
     */
    private fun account() = accountManagerSingleton.getActiveAccountOrNull() ?: throw IllegalStateException("No active account")

    override suspend fun readAlias(): Alias = api.readAlias(account())

    override suspend fun signatureById(id: Int): Signature = api.signatureById(account(), id)
}
