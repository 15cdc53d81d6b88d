package lv.inbox.v2.compose.data

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lv.inbox.v2.messagelist.model.EmailAddress

@HiltViewModel
class ComposeViewModel
  @Inject
  constructor(
    private val contactsProvider: ContactsProvider,
  ) : ViewModel() {
    private val _contactInput = MutableStateFlow("")
    private val _contactsList = MutableStateFlow(listOf<ContactChipData>())

    suspend fun interceptContacts(
      limit: Int,
      append: Boolean,
    ): List<ContactChipData> {
        val newList =
          withContext(Dispatchers.IO) {
            val contactDataSource =
              ensureContactDataSource() ?: run {
                Log.e("ComposeViewModel", "No active account found!")
                // With append false, this empty result also clears the list.
                return@withContext emptyList()
              }

            // How many contacts are already loaded
            val currentSize = if (append) _contactsList.value.size else 0

            contactDataSource.findByNameOrEmail("")?.use { cursor ->
              val localList = mutableListOf<ContactChipData>()
              // Skip already loaded contacts
              var skipped = 0
              // Skips one cursor row per contact already held, so paging relies on the cursor
              // returning rows in the same order on each call.
              while (skipped < currentSize && cursor.moveToNext()) {
                skipped++
              }

              var loaded = 0
              // moveToNext runs before the limit check, so filling the page moves the cursor one
              // row further. Rows with no contact or a blank email are skipped and don't count
              // toward limit.
              while (cursor.moveToNext() && loaded < limit) {
                val contact = contactDataSource.cursorToContact(cursor) ?: continue
                val emailAddress = contact.email?.takeIf { it.isNotBlank() } ?: continue
                localList.add(
                  ContactChipData(
                    contact = contact,
                    avatarBackground = contactsProvider.getContactUri(emailAddress),
                  ),
                )
                loaded++
              }

              localList
            } ?: emptyList()
          }

        // Publish result: replace or append depending on "append"
        withContext(Dispatchers.Main) {
          _contactsList.update { old ->
            if (append) {
              val combined = old + newList
              // distinctBy keeps the first match, so contacts already in the list win over
              // duplicates in the new page.
              combined.distinctBy { it.contact.email }
            } else {
              newList
            }
          }
        }
        // Returns only this page, which on append may include entries that distinctBy kept out of
        // the list.
        return newList
      }

    suspend fun deleteContacts(): Deferred<Unit> =
      viewModelScope.async(Dispatchers.IO) {
        _contactsList.update { emptyList() }
      }

    fun onTriggerEvents(event: EmailContactEvents) {
      when (event) {
        is EmailContactEvents.addEmailChip -> {
          addEmailChip(event.emailModel, event.emailType)
        }

        is EmailContactEvents.removeEmailChip -> {
          removeEmailChip(event.emailModel, event.emailType)
        }

        is EmailContactEvents.searchSuggestion -> {
          viewModelScope.launch {
            _contactInput.emit(event.query)
          }
        }
      }
    }

    suspend fun setToEmail(email: EmailAddress) {
      // Only launches the work, so the TO chip may not be set yet when this returns.
      viewModelScope.launch(Dispatchers.Default) {
        setChipsFromReply(
          address =
            lv.inbox.mailapp.rest.model.EmailAddress(
              name = email.personal ?: "",
              address = email.address,
            ),
          emailType = EmailType.TO,
        )
      }
    }
  }
