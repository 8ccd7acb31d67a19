/*
 * Holds the state of one contact's detail screen as LiveData, starting from a contact loaded on
 * the IO dispatcher. The contact MediatorLiveData is the hub. It takes the network result, and
 * later the contact rebuilt from a save reply, and every header, action-button, conversation and
 * phone-list value is derived from it. Saves go through GraphQL mutations and are tracked in one
 * LoadingStatusStore, from which the progress and save-status values are mapped. Replies update
 * the contact and the local Room database.
 */
package com.aldevex.contacts.vm

import android.app.Application
import androidx.databinding.ObservableList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.graphql.input.ContactEmailAddressInput
import app.graphql.input.ContactPhoneNumberInput
import app.graphql.input.CreateContactInput
import com.aldevex.BaseApplication
import com.aldevex.UpdateContactMutation
import com.aldevex.UpdateMlsContactMutation
import com.aldevex.contacts.models.SourceType
import com.aldevex.contacts.vm.NetworkContactCollector.networkContactCollector
import com.aldevex.security.util.MlsAuthenticationUtil
import com.aldevex.util.loading.LoadingUIElement
import com.aldevex.viewmodel.BaseViewModel
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.Error
import com.apollographql.apollo3.api.Optional
import helpers.ContactHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loadingstatus.LoadingStatusStore
import model.Contact
import state.BooleanResponse

/**
 * The contact screen: the contact loaded from the server by id, the values its header, action
 * button, recent conversation and contact list show, and the saves of edits.
 */
class ContactDetailViewModel(
    application: Application,
    private val contactId: String?,
    private val name: String?,
    private val refId: String,
) : BaseViewModel(application) {

    enum class FabMode { MESSAGE, INVITE, NONE }

    data class ContactItem(val contact: Contact)

    /** One store for every loading entry of the screen (load, save, update outcome). */
    internal val events = LoadingStatusStore(LoadingUIElement.PROGRESS_BAR)
    private val uiStates = UIStates()

    /**
     * loadingManager and loadingStatus return the same store, so either name sees every entry.
     */
    fun loadingManager(): LoadingStatusStore = events
    fun loadingStatus(): LoadingStatusStore = events
    fun uiStates(): UIStates = uiStates
    fun apolloClient(): ApolloClient = BaseApplication.instance.apolloClient
    fun contactId(): String? = contactId

    val defaultDisplayName: String
        get() = name ?: ""

    /**
     * The liveData builder runs this block on the IO dispatcher when the contact first gains an
     * active observer. Its start and end hooks are switched to the main thread.
     */
    private val networkContact: LiveData<Contact?> = liveData(Dispatchers.IO) {
        val source = this@ContactDetailViewModel.contact
        withContext(Dispatchers.Main) { networkContactStarted(source, this@ContactDetailViewModel) }
        networkContactCollector(this@ContactDetailViewModel, MlsAuthenticationUtil.getCredentials())
        // latestValue is this LiveData's current value, so a load counts as done only if something
        // was emitted during the collection.
        val loaded = latestValue != null
        // A contact that failed to load is null, so the header falls back to the name given.
        if (!loaded) emit(null)
        withContext(Dispatchers.Main) {
            if (loaded) networkContactLoaded(source, this@ContactDetailViewModel)
            else networkContactFailed(source, this@ContactDetailViewModel)
        }
    }

    /** The contact shown: the loaded one, replaced by the server's reply to a save. */
    val contact: MediatorLiveData<Contact?> = MediatorLiveData<Contact?>().apply {
        // Each network emission replaces the shown contact; apply posts edited copies into the
        // same holder.
        addSource(networkContact) { value = it }
    }

    val displayName = MediatorLiveData<String>().apply {
        addSource(contact, DisplayNameObserver(this, application, this@ContactDetailViewModel))
    }
    val displayNameVisibility = MediatorLiveData<Int>().apply {
        addSource(displayName, EmptyTextVisibilityObserver(this))
    }
    val title: LiveData<String?> = contact.map(ContactFieldMapper()::apply)
    val subtitle: LiveData<String> = title.map { SubtitleSelector(it, name) }
    val sourceDescription: LiveData<String?> = contact.map(SourceDescriptionMapper(application)::apply)
    val hasContact = MediatorLiveData<Boolean>().apply { addSource(contact, HasContactObserver(this)) }

    /** Set by the screen: whether it shows its own toolbar. */
    val showToolbar = MutableLiveData(false)
    val enabled = MediatorLiveData<Boolean>().apply { addSource(showToolbar, EnabledObserver(this)) }

    val fabMode = MediatorLiveData<FabMode>().apply { addSource(contact, FabModeObserver(this)) }
    val fabIcon: LiveData<Int?> = fabMode.map(FabIconMapper()::apply)
    val fabText: LiveData<Int?> = fabMode.map(FabTextMapper()::apply)
    val fabVisibility: LiveData<Int> = fabMode.map(FabVisibilityMapper()::apply)

    val recentConversation = contact.switchMap(RecentConversationMapper()::apply)
    val recentMessages = recentConversation.map(ConversationMessageMapper()::apply)

    /** One item per phone number of the contact, the main phone first. */
    private val contactItems = MediatorLiveData<ObservableList<ContactItem>?>().apply {
        // For example, phone "555-1" with phoneNumbers ["555-2"] gives two items, each a copy of
        // the contact whose phone is one of those numbers. A null phone drops the first item, and
        // duplicates are kept.
        addSource(contact) { c ->
            value = c?.let { ItemList(listOfNotNull(it.phone).plus(it.phoneNumbers).map { p -> ContactItem(it.copy(phone = p)) }) }
        }
    }
    val items: LiveData<List<ContactItem>> = contactItems.switchMap(ContactListMapper()::apply)

    /**
     * Both values are derived from the whole store, so any key's change can update them.
     */
    val progressVisible: LiveData<Boolean> = events.map(ProgressBarMapper()::apply)
    val updateStatus = events.map(UpdateStatusMapper()::apply)

    private var noteJob: Job? = null

    /** Saves the edited note once no further edit came for [NOTE_DELAY_MS]. */
    fun onNoteChanged(note: String?) {
        // Cancelling the previous job first keeps only the latest edit's delayed save pending.
        noteJob?.cancel()
        noteJob = viewModelScope.launch { updateContactAfterDelay(this@ContactDetailViewModel, contact, note, NOTE_DELAY_MS) }
    }

    /**
     * Sends the contact to the server: HomeSpotter contacts through UpdateContactMutation, the others
     * through UpdateMlsContactMutation with the MLS login. The outcome goes to "update_contact".
     */
    fun saveContact(contact: Contact, shouldSpin: Boolean = true) {
        viewModelScope.launch(Dispatchers.IO) {
            // When shouldSpin is true, SAVE_KEY is set true before the request and false after it,
            // on both the success and failure paths, because exceptions are caught inside.
            if (shouldSpin) events.update(SAVE_KEY, BooleanResponse(true), LoadingUIElement.PROGRESS_BAR)
            // HomeSpotter anywhere in the list wins; for example, ["Mls", "HomeSpotter"] takes
            // this branch, while an empty list takes the MLS branch.
            if (ContactHelper.sourceTypes(contact).contains(SourceType.HomeSpotter)) {
                try {
                    updateContactSuccess(apolloClient().mutation(UpdateContactMutation(input(contact, SourceType.HomeSpotter))).execute())
                } catch (e: Exception) {
                    updateContactFailure(e)
                }
            } else {
                val credentials = MlsAuthenticationUtil.getCredentials()
                try {
                    // A null username or password becomes an absent Optional, so that argument is
                    // left out of the request.
                    updateMlsContactSuccess(apolloClient().mutation(UpdateMlsContactMutation(
                        input(contact, SourceType.Mls),
                        Optional.presentIfNotNull(credentials.username()),
                        Optional.presentIfNotNull(credentials.password())
                    )).execute())
                } catch (e: Exception) {
                    updateMlsContactFailure(e)
                }
            }
            if (shouldSpin) events.update(SAVE_KEY, BooleanResponse(false), LoadingUIElement.PROGRESS_BAR)
        }
    }

    /** Applies the server's reply to a save, or reports its errors. */
    fun updateContact(contact: fragment.Contact?, profile: fragment.Profile?, errors: List<Error>?) {
        if (!errors.isNullOrEmpty()) {
            // All error messages are joined with ", " into one failure.
            updateContactFailure(Exception(errors.joinToString { it.message }))
            return
        }
        // Without contact fields, success is reported at once, with no local save and no profile
        // change.
        val updated = apply(contact) ?: return updateMlsContactSucceeded()
        this.profile = profile
        viewModelScope.launch(Dispatchers.IO) {
            // The local write runs on the IO dispatcher, and success is reported only after it
            // finishes.
            saveToLocalDB(ContactDatabase.get(), updated)
            updateMlsContactSucceeded()
        }
    }

    /** The same as [updateContact] for ReportHsUpdateResult, reported through [loadingStatus]. */
    fun handleContactUpdate(contactFields: fragment.Contact?, binding: Any?, errors: List<Error>?) {
        if (!errors.isNullOrEmpty()) {
            reportHsUpdateFailure(this, Exception(errors.joinToString { it.message }))
            return
        }
        val updated = apply(contactFields)
        viewModelScope.launch {
            // A null field set skips the local save but still reports success.
            if (updated != null) withContext(Dispatchers.IO) { saveToLocalDB(ContactDatabase.get(), updated) }
            reportHsUpdateSuccess(this@ContactDetailViewModel)
        }
    }

    /** The profile the last save returned. */
    var profile: fragment.Profile? = null
        private set

    /**
     * Starts from the shown contact, or from a new one with only the id when none has loaded. The
     * returned copy gets the reply's names, note, phone and emails, and null emails become an
     * empty list.
     */
    private fun apply(fields: fragment.Contact?): Contact? {
        fields ?: return null
        val updated = (contact.value ?: Contact(fields.id, null, null, null, null, null, null)).copy(
            firstName = fields.firstName, lastName = fields.lastName, note = fields.note,
            phone = fields.phone, emails = fields.emails ?: listOf()
        )
        // postValue applies the new value later on the main thread, so callers use the returned
        // copy rather than contact.value.
        contact.postValue(updated)
        return updated
    }

    /**
     * Emails are always sent, possibly as an empty list; phoneNumbers holds only the main phone,
     * as zero or one entry.
     */
    private fun input(contact: Contact, sourceType: SourceType) = CreateContactInput(
        emailAddresses = Optional.present(contact.emails.map { ContactEmailAddressInput(emailAddress = Optional.present(it)) }),
        firstName = Optional.presentIfNotNull(contact.firstName),
        lastName = Optional.presentIfNotNull(contact.lastName),
        notes = Optional.presentIfNotNull(contact.note),
        phoneNumbers = Optional.present(listOfNotNull(contact.phone).map { ContactPhoneNumberInput(phoneNumber = Optional.present(it)) }),
        refId = refId,
        sourceType = sourceType.name,
    )

    /** A list that never changes once made, so it has nothing to tell its callbacks. */
    private class ItemList(items: List<ContactItem>) : ArrayList<ContactItem>(items), ObservableList<ContactItem> {
        override fun addOnListChangedCallback(callback: ObservableList.OnListChangedCallback<out ObservableList<ContactItem>>?) {}
        override fun removeOnListChangedCallback(callback: ObservableList.OnListChangedCallback<out ObservableList<ContactItem>>?) {}
    }

    companion object {
        const val NOTE_DELAY_MS = 1500L
        private const val SAVE_KEY = "save_contact"
    }
}
