/*
 * Suspending wrapper that loads the user quota through the given view model.
 */
package lv.inbox.v2.navigation

import lv.inbox.v2.prefs.PrefsViewModel

private suspend fun loadUserQuota(
    userQuotaViewModel: PrefsViewModel,
) {
    userQuotaViewModel.loadQuota()
}
