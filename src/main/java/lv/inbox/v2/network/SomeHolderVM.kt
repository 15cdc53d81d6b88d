package lv.inbox.v2.network

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** Hands the app-wide [AuthBus] to composables. */
@HiltViewModel
class SomeHolderVM @Inject constructor(val authBus: AuthBus) : ViewModel()
