/*
 * Fetches a mail account's alias, identity and single signatures over REST. Each method gets
 * authentication for the given account and the configured account type, creates a service builder
 * for the same login host, and builds an AliasSignatureApiService to make one request. The class
 * keeps no state between calls.
 */
package lv.inbox.v2.compose.api

import android.accounts.Account
import android.accounts.AccountManager

import javax.inject.Inject
import javax.inject.Singleton

import lv.inbox.mailapp.rest.model.Alias
import lv.inbox.mailapp.rest.model.Identity
import lv.inbox.mailapp.rest.model.Signature
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.rest.ServiceBuilder

/**
 * Singleton scope shares only the injected dependencies; every call still builds a new service
 * instance.
 */
@Singleton
class AliasSignatureApiServiceImpl @Inject constructor(
        private val serviceBuilderFactory: ServiceBuilder.Factory,
        private val appConf: AppConf,
        private val accountManager: AccountManager
) {

    /**
     * Errors from authentication or the request are not caught here and reach the caller.
     */
    suspend fun readAlias(account: Account): Alias {
        return serviceBuilderFactory.create("https://login.postbox.example", userAuthenticationBlocking(accountManager, account, appConf.getAccountType()))
                .build(AliasSignatureApiService::class.java).readAlias()
    }

    suspend fun read(account: Account): Identity {
        return serviceBuilderFactory.create("https://login.postbox.example", userAuthenticationBlocking(accountManager, account, appConf.getAccountType()))
                .build(AliasSignatureApiService::class.java).read()
    }

    /**
     * signatureId is passed on unchanged, with no range check.
     */
    suspend fun signatureById(account: Account, signatureId: Int): Signature {
        return serviceBuilderFactory.create("https://login.postbox.example", userAuthenticationBlocking(accountManager, account, appConf.getAccountType()))
                .build(AliasSignatureApiService::class.java).signatureById(signatureId)
    }
}
