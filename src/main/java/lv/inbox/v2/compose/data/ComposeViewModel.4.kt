package lv.inbox.v2.compose.data

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

@HiltViewModel
class ComposeViewModel @Inject constructor() : ViewModel() {

    private val _isSigFirst = MutableStateFlow(false)

    private val _signatureLoaded = MutableStateFlow(false)

    // Loads the signature for the current signature id; on failure clears it and logs the message.
    fun addSignature() {
        viewModelScope.launch(Dispatchers.IO) {
            kotlin.runCatching {
                if (!signatureId.value.isNullOrEmpty()) {
                    // A draft already carries its own body, so no signature is fetched, but loaded
                    // is still set so nothing waiting on it stalls.
                    if (_composeAction.value == ComposeAction.CONTINUE_FROM_DRAFT.action) {
                        _signatureLoaded.emit(true)
                        return@launch
                    }
                    val sigResp = getSignature()

                    sigResp.signature?.let { sigContent ->
                        _signature.emit(sigContent)
                        _signatureEditable.emit(sigContent)

                        // A blank or whitespace-only signature leaves the position flag unchanged.
                        if (sigContent.trim { it <= ' ' } != "") {
                            // A null identity list throws here, and the failure handler below
                            // takes over.
                            alias.value.identities!!.forEach { identity ->
                                if (identity.signature_id == signatureId.value) {
                                    _isSigFirst.emit(identity.isSigFirst)
                                }
                            }
                        }
                    }

                    _signatureLoaded.emit(true)
                } else {
                    _signature.emit("")
                    _signatureEditable.emit("")
                    _signatureLoaded.emit(true)
                }
            }.onFailure {
                it.message?.let { msg ->
                    _signature.emit("")
                    _signatureEditable.emit("")
                    Log.e(TAG, msg)
                }
                // Set on every failure path too; the signature is cleared only when the exception
                // has a message.
                _signatureLoaded.emit(true)
            }
        }
    }

    companion object {
        private const val TAG = "ComposeViewModel"
    }
}
