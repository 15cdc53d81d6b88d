package lv.inbox.v2.compose.data

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.v2.message.model.Message

@HiltViewModel
class ComposeViewModel @Inject constructor(
) : ViewModel() {

    private var messageReference: Message? = null
    /**
     * StateFlow drops an emit equal to its current value, so repeating an action sends no update.
     */
    private val _composeAction = MutableStateFlow(0)
    private val _composeActionFlag = MutableStateFlow("")
    private val _personalFrom = MutableStateFlow("")
    suspend fun prepareDraft(email: String) {
        runCatching { viewModelScope.launch(Dispatchers.Default) {
                    val emailAdrTo =
                        lv.inbox.mailapp.rest.model.EmailAddress(
                            "",
                            email,
                        )
                    setChipsFromReply(emailAdrTo, EmailType.TO)
                }
        }
    }
    suspend fun setMessage(message: Message, receivedDate: String, context: Context, action: Int) {

        // An empty sender list emits nothing, leaving the previous name in place.
        val personalStack = message.from.getOrNull(0)
        val personal = personalStack?.personal
        if (personal != null) {
            _personalFrom.emit(personal)
        }
        if (action == ComposeAction.REPLY.action) {
            _composeActionFlag.emit("ANSWERED")
            prepareReply(message, receivedDate, context)
        } else if (action == ComposeAction.REPLY_ALL.action) {
            _composeActionFlag.emit("ANSWERED")
            prepareReplyAll(message, receivedDate, context)
        } else if (action == ComposeAction.FORWARD.action) {
            _composeActionFlag.emit("FORWARDED")
            prepareForward(message, receivedDate, context)
        } else if (action == ComposeAction.CONTINUE_FROM_DRAFT.action) {
            _composeAction.emit(ComposeAction.CONTINUE_FROM_DRAFT.action)
            prepareDraft(message)
        } else if (action == ComposeAction.SEND_TO.action) {
            // SEND_TO emits the draft action value, so observers of _composeAction see the same
            // state for both.
            _composeAction.emit(ComposeAction.CONTINUE_FROM_DRAFT.action)
            // Throws if message.to is empty; passing a String picks the address overload of
            // prepareDraft.
            val addressStack = message.to[0].address
            prepareDraft(addressStack)
         }
    }
    suspend fun prepareDraft(message: Message) {
        // runCatching only covers starting the coroutine, and the call returns before the steps
        // run.
        runCatching {
            viewModelScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    draftFirstStepOnMain(message)
                }
                withContext(Dispatchers.Main) {
                    draftSecondStepOnMain(message)
                }
                // Set after the first two steps, so only draftThirdStepOnMain sees this message
                // here; the earlier steps see the previous value.
                messageReference = message
                withContext(Dispatchers.Main) {
                    draftThirdStepOnMain(message)
                }
            }
        }.onFailure { exception ->
            exception.message?.let { Log.e("ComposeViewModel",it) }
        }
    }

    suspend fun prepareForward(message: Message, receivedDate: String, context: Context) {
        runCatching {
            viewModelScope.launch(Dispatchers.IO) {
                // Set before forwardOnMain so both forward steps and the reply text see the new
                // message.
                messageReference = message
                withContext(Dispatchers.Main) {
                    forwardOnMain(message)
                }
                withContext(Dispatchers.IO) {
                    forwardOnIo(message)
                }
                val prepString = context.getString(ComposeAction.FORWARD.resourceName)
                setReplyTextView(prepString, receivedDate, false)
            }
        }.onFailure { exception ->
            exception.message?.let { Log.e("ComposeViewModel",it) }
        }
    }

    companion object{
        const val SEND_TO = "send_to"
    }
}
