// Stand-in for Play's in-app update service (com.google.android.play:app-update), a store service
// that isn't run here: this device has no store, so it always reports that no update is available
// and nothing is downloaded. Only the members the app calls.
package com.google.android.play.core.appupdate

import android.content.Context

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
}

object InstallStatus {
    const val UNKNOWN = 0
    const val DOWNLOADED = 11
}

object AppUpdateType {
    const val FLEXIBLE = 0
}

class AppUpdateInfo internal constructor(
    private val availability: Int,
    private val installStatus: Int,
) {
    fun updateAvailability(): Int = availability
    fun installStatus(): Int = installStatus
    /**
     * The type argument is ignored: any type counts as allowed whenever an update is available,
     * whereas Play answers per update type.
     */
    fun isUpdateTypeAllowed(type: Int): Boolean = availability == UpdateAvailability.UPDATE_AVAILABLE
}

class AppUpdateManager internal constructor(private val packageName: String) {
    /** What the store knows of [packageName]: with no store, no update and no download. */
    suspend fun requestAppUpdateInfo(): AppUpdateInfo =
        AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN)

    /** Starts a download of an available update; with no store there is none, so nothing starts. */
    fun startUpdate(info: AppUpdateInfo, type: Int) = Unit

    /** Installs a downloaded update; with no store nothing was downloaded. */
    fun completeUpdate() = Unit
}

object AppUpdateManagerFactory {
    @JvmStatic
    fun create(context: Context): AppUpdateManager = AppUpdateManager(context.packageName)
}
