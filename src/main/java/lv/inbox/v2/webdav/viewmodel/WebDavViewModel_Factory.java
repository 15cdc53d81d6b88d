/*
 * Builds WebDavViewModel objects for Hilt from five dependency providers, one of them an
 * application-scoped Context per the qualifier metadata. The providers are stored at construction,
 * and get() resolves each one and hands the values to newInstance, which calls the view model's
 * constructor. create offers a static route to the same factory.
 */
package lv.inbox.v2.webdav.viewmodel;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import lv.inbox.v2.settings.SettingsDataStore;
import lv.inbox.v2.webdav.data.ThumbResolver;
import lv.inbox.v2.webdav.network.WebDavClient;
import lv.inbox.v2.webdav.storage.FileStorage;

/**
 * Creates "WebDavViewModel" instances with dependencies from Hilt.
 */
@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class WebDavViewModel_Factory implements Factory<WebDavViewModel> {
    // ── injected Providers ------------------------------------------------------

    private final Provider<Context> contextProvider;
    /**
     * Providers are stored rather than resolved here, so no dependency is built until get() runs.
     */
    private final Provider<WebDavClient> clientProvider;
    private final Provider<ThumbResolver> thumbResolverProvider;
    private final Provider<FileStorage> storageProvider;
    private final Provider<SettingsDataStore> settingsDataStoreProvider;

    // ── constructor -------------------------------------------------------------

    public WebDavViewModel_Factory(Provider<Context> contextProvider,
            Provider<WebDavClient> clientProvider,
            Provider<ThumbResolver> thumbResolverProvider,
            Provider<FileStorage> storageProvider,
            Provider<SettingsDataStore> settingsDataStoreProvider) {
        // The constructor only stores its arguments; it neither checks nor resolves them.
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.thumbResolverProvider = thumbResolverProvider;
        this.storageProvider = storageProvider;
        this.settingsDataStoreProvider = settingsDataStoreProvider;
    }

    // ── Factory.get() -------------------------------------------------------------

    @Override
    public WebDavViewModel get() {
        // Every call asks each provider again, in constructor-parameter order, so whether a
        // dependency is shared or fresh depends on that provider's own scoping.
        return newInstance(
                contextProvider.get(),
                clientProvider.get(),
                thumbResolverProvider.get(),
                storageProvider.get(),
                settingsDataStoreProvider.get());
    }

    // ── static factory methods ----------------------------------------------------

    public static WebDavViewModel_Factory create(Provider<Context> contextProvider,
            Provider<WebDavClient> clientProvider,
            Provider<ThumbResolver> thumbResolverProvider,
            Provider<FileStorage> storageProvider,
            Provider<SettingsDataStore> settingsDataStoreProvider) {
        // Static counterpart of the constructor, with the same parameter order.
        return new WebDavViewModel_Factory(contextProvider, clientProvider, thumbResolverProvider, storageProvider,
                settingsDataStoreProvider);
    }

    /**
     * Takes already-resolved values instead of providers, so a caller holding the dependencies can
     * build the view model without a factory.
     */
    public static WebDavViewModel newInstance(Context context,
            WebDavClient client,
            ThumbResolver thumbResolver,
            FileStorage storage,
            SettingsDataStore settingsDataStore) {
        // Argument order must match the WebDavViewModel constructor exactly.
        return new WebDavViewModel(context, client, thumbResolver, storage, settingsDataStore);
    }
}
