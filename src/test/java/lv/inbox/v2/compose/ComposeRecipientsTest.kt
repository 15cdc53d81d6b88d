/*
 * Exercises the recipient side of the compose view model. EmailContactEvents add and remove chips,
 * and invalid addresses are flagged. On send, recipients are stored for later suggestions through
 * checkContactAvailability, unless the save_contact_on_send setting is off.
 * shouldShowContactSyncPrompt gates the sync prompt by the time since it was last shown.
 * Suggestions appear after createSend alone; the queued send work is never run here.
 */
package lv.inbox.v2.compose

import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.rest.model.Contact
import lv.inbox.v2.compose.data.ContactChipData
import lv.inbox.v2.compose.data.EmailContactEvents
import lv.inbox.v2.compose.data.EmailType
import lv.inbox.v2.settings.SettingsDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recipient chips, invalid addresses, suggestions from saved sent-to addresses, the sync prompt rule. */
@RunWith(RobolectricTestRunner::class)
class ComposeRecipientsTest {
    private lateinit var env: ComposeTestEnv

    @Before
    fun setUp() {
        env = ComposeTestEnv()
    }

    @After
    fun tearDown() = env.close()

    /**
     * The address fills both of the contact's last two fields; the name is optional.
     */
    private fun chip(address: String, name: String? = null) = ContactChipData(contact = Contact(null, name, address, address))

    @Test
    fun chipsAreAddedOnceRemovedAndInvalidOnesMarked() {
        val vm = env.viewModel()
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(chip("janis@mail.example"), EmailType.TO))
        // Adding the same address twice leaves one chip. An invalid address is kept but marked
        // isNotValid.
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(chip("janis@mail.example"), EmailType.TO))
        vm.onTriggerEvents(EmailContactEvents.addEmailChip(chip("not an address"), EmailType.TO))
        val chips = vm.emailsState.value.toEmailChips
        assertEquals(listOf("janis@mail.example", "not an address"), chips.map { it.emailAddress })
        assertEquals(listOf(false, true), chips.map { it.isNotValid })

        // Removing with a null chip drops the last chip, here the invalid one. Passing a chip
        // removes that chip.
        vm.onTriggerEvents(EmailContactEvents.removeEmailChip(null, EmailType.TO))
        assertEquals(listOf("janis@mail.example"), vm.emailsState.value.toEmailChips.map { it.emailAddress })
        vm.onTriggerEvents(EmailContactEvents.removeEmailChip(chips[0], EmailType.TO))
        assertTrue(vm.emailsState.value.toEmailChips.isEmpty())
    }

    @Test
    fun sentToAddressesAreSavedAndSuggestedWhenTheSettingIsOn() = runBlocking {
        val sender = env.viewModel()
        sender.onTriggerEvents(EmailContactEvents.addEmailChip(chip("liga@other.example", "Liga Kalna"), EmailType.TO))
        sender._subjectText.value = "Hi"
        sender.createSend(env.app)

        val vm = env.viewModel()
        // A second view model finds the saved recipient from a lower-case fragment of the saved
        // name, and returns that name with it.
        vm.checkContactAvailability("kaln")
        assertEquals(listOf("liga@other.example"), vm.contactSuggestionList.value.map { it.emailAddress })
        assertEquals("Liga Kalna", vm.contactSuggestionList.value.single().contact.name)
    }

    @Test
    fun sentToAddressesAreNotSavedWhenTheSettingIsOff() = runBlocking {
        // The preference is committed synchronously before a new SettingsDataStore is built to
        // read it; the environment's shared settings object is not used for this sender.
        env.app.getSharedPreferences("settings", 0).edit().putBoolean("save_contact_on_send", false).commit()
        val sender = env.viewModel(SettingsDataStore(env.app))
        sender.onTriggerEvents(EmailContactEvents.addEmailChip(chip("liga@other.example", "Liga Kalna"), EmailType.TO))
        sender._subjectText.value = "Hi"
        sender.createSend(env.app)

        val vm = env.viewModel()
        vm.checkContactAvailability("liga")
        // With the setting off, the same kind of lookup, by a name fragment, finds nothing.
        assertTrue(vm.contactSuggestionList.value.isEmpty())
    }

    @Test
    fun contactSyncPromptIsOfferedAtMostOnceAWeek() {
        val vm = env.viewModel()
        val day = 24L * 60 * 60 * 1000
        // Zero, meaning never shown, allows the prompt. So does a time just over seven days ago;
        // six days ago does not.
        assertTrue(vm.shouldShowContactSyncPrompt(0L))
        assertTrue(vm.shouldShowContactSyncPrompt(System.currentTimeMillis() - 7 * day - 1000))
        assertFalse(vm.shouldShowContactSyncPrompt(System.currentTimeMillis() - 6 * day))
    }
}
